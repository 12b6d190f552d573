package com.veldemex.agenttesttoolkit.command.sub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldemex.agenttesttoolkit.Game;
import com.veldemex.agenttesttoolkit.command.SubCommand;
import com.veldemex.agenttesttoolkit.fixture.FixtureRemovals;
import com.veldemex.agenttesttoolkit.inspect.Assertions;
import com.veldemex.agenttesttoolkit.inspect.LoadedPositions;
import com.veldemex.agenttesttoolkit.logging.LogRecord;
import com.veldemex.agenttesttoolkit.logging.RecordContext;
import com.veldemex.agenttesttoolkit.session.SessionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.command.CommandException;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityList;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.ai.attributes.AttributeModifier;
import net.minecraft.entity.ai.attributes.IAttributeInstance;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.MinecraftForge;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The inspection and fixture subcommands, run by the local player in the launcher's world. */
class InspectionJobsTest {

    private static Game game;
    private static MinecraftServer server;
    private static EntityPlayerMP dev;
    private static WorldServer world;

    @BeforeAll
    static void start() throws Exception {
        game = Game.start();
        server = game.host.server;
        dev = game.host.player("Dev");
        world = server.func_71218_a(0);
    }

    private static void run(SubCommand command, String line) throws CommandException {
        command.execute(server, dev, line.split(" "));
    }

    private static void assertReplied(String text) {
        assertTrue(game.host.output.stream().anyMatch(line -> line.contains("[DevToolkit] " + text)),
                game.host.output.toString());
    }

    private static Map<String, String> last(String type) {
        return game.last(type).getFields();
    }

    private static List<String> typesSince(int mark) {
        List<String> types = new ArrayList<>();
        for (LogRecord record : new ArrayList<>(game.records).subList(mark, game.records.size())) {
            types.add(record.getEventType().name());
        }
        return types;
    }

    private static Entity spawn(String type, double x, double z) {
        Entity entity = EntityList.func_188429_b(new ResourceLocation(type), world);
        entity.func_70012_b(x, 4, z, 0F, 0F);
        world.func_72838_d(entity);
        return entity;
    }

    @Test
    void findCountsHitsAndUnloadedChunksAndRefusesWithItsKeys() throws Exception {
        world.func_175656_a(new BlockPos(1, 10, 1), Blocks.field_150464_aj.func_176203_a(7));
        world.func_175656_a(new BlockPos(-20, 12, 5), Blocks.field_150464_aj.func_176203_a(7));
        world.func_175656_a(new BlockPos(2, 10, 1), Blocks.field_150464_aj.func_176203_a(3));
        FindSubCommand find = new FindSubCommand();

        int mark = game.records.size();
        run(find, "block wheat age=7 -30 0 0 10 20 10");
        assertEquals("[BLOCK_FOUND, BLOCK_FOUND, BLOCK_SEARCH]", typesSince(mark).toString());
        assertEquals("-20", game.records.get(mark).getFields().get("posX"));
        assertEquals("2", last("BLOCK_SEARCH").get("found"));
        assertReplied("Found 2 wheat; 0 chunks not loaded and not searched.");

        run(find, "block wheat 100000 0 0 100040 5 0");
        assertEquals("3", last("BLOCK_SEARCH").get("chunksSkipped"));
        assertReplied("Found 0 wheat; 3 chunks not loaded and not searched.");

        assertEquals(FindSubCommand.KEY_UNKNOWN_BLOCK,
                assertThrows(CommandException.class, () -> run(find, "block nosuch 0 0 0 1 1 1")).getMessage());
        // A fence's connections are worked out when drawn, so no search can match them.
        CommandException computed = assertThrows(CommandException.class,
                () -> run(find, "block fence north=true 0 0 0 1 1 1"));
        assertEquals(FindSubCommand.KEY_BAD_STATE, computed.getMessage());
        assertTrue(computed.func_74844_a()[0].toString().contains("not stored in the world"));
        CommandException large = assertThrows(CommandException.class,
                () -> run(find, "block stone 0 0 0 1000 0 1000"));
        assertEquals(FindSubCommand.KEY_TOO_LARGE, large.getMessage());
        assertEquals("3969", large.func_74844_a()[0]);
    }

    @Test
    void assertRepliesOnAPassAndWritesItsRecordBeforeFailing() throws Exception {
        Entity pig = spawn("pig", 5.5, 5.5);
        String uuid = pig.func_110124_au().toString();
        AssertSubCommand assertion = new AssertSubCommand();

        run(assertion, "entity " + uuid + " within 2 of 5 4 5");
        assertEquals("pass", last("ASSERT").get("outcome"));
        assertReplied("Assertion passed: expected within 2.00, observed 0.00.");

        CommandException failed = assertThrows(CommandException.class,
                () -> run(assertion, "entity " + uuid + " health 5"));
        assertEquals(Assertions.KEY_FAILED, failed.getMessage());
        Map<String, String> record = last("ASSERT");
        assertEquals("entity.health", record.get("predicate"));
        assertEquals("fail", record.get("outcome"));
        assertEquals("20.00", record.get("observed"));

        run(assertion, "nbt entity " + pig.func_145782_y() + " Pos[1] 4");
        assertEquals("number", last("ASSERT").get("comparedAs"));
        assertEquals("entityId", last("ASSERT").get("lookup"));
    }

    @Test
    void nbtGetRepliesWithTheValueAndRecordsIt() throws Exception {
        world.func_175656_a(new BlockPos(40, 5, 40), Blocks.field_150486_ae.func_176223_P());
        Entity cow = spawn("cow", 44.5, 44.5);
        cow.func_96094_a("Daisy");
        NbtSubCommand nbt = new NbtSubCommand();

        run(nbt, "get block 40 5 40 id");
        assertReplied("id = minecraft:chest (string)");
        Map<String, String> record = last("NBT");
        assertEquals("block", record.get("target"));
        assertEquals("true", record.get("hasTileEntity"));
        assertEquals("40", record.get("posX"));

        run(nbt, "get block 40 5 40");
        assertReplied("{x:40,y:5,z:40,id:\"minecraft:chest\",Items:[]}");

        run(nbt, "get entity " + cow.func_110124_au() + " CustomName");
        assertReplied("CustomName = Daisy (string)");
        assertEquals("uuid", last("NBT").get("lookup"));
        run(nbt, "get entity " + cow.func_110124_au() + " Motion[0]");
        assertReplied("Nothing at Motion.");
        assertEquals("false", last("NBT").get("found"));

        NBTTagCompound display = new NBTTagCompound();
        display.func_74778_a("Name", "Edge");
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74782_a("display", display);
        ItemStack sword = new ItemStack(Items.field_151048_u, 1, 0);
        sword.func_77982_d(tag);
        dev.field_71071_by.func_70299_a(dev.field_71071_by.field_70461_c, sword);
        run(nbt, "get held display.Name");
        assertReplied("display.Name = Edge (string)");
        assertEquals("minecraft:diamond_sword", last("NBT").get("item"));

        assertTrue(assertThrows(CommandException.class, () -> run(nbt, "get held a..b"))
                .getMessage().contains("Bad NBT path"));
        assertEquals(LoadedPositions.KEY_NOT_LOADED,
                assertThrows(CommandException.class, () -> run(nbt, "get block 100000 5 0")).getMessage());
    }

    @Test
    void attributeAndModifierWriteWhatTheyReadAsRecords() throws Exception {
        EntityLivingBase zombie = (EntityLivingBase) spawn("zombie", -40.5, -40.5);
        IAttributeInstance damage = zombie.func_110140_aT().func_111152_a("generic.attackDamage");
        damage.func_111121_a(new AttributeModifier(new UUID(0, 1), "sharp", 3, 0));
        damage.func_111121_a(new AttributeModifier(new UUID(0, 2), "rage", 0.5, 1));
        String id = zombie.func_110124_au().toString();

        int mark = game.records.size();
        run(AttributeSubCommand.attribute(), id);
        assertEquals("[ATTRIBUTE, ATTRIBUTE_MODIFIER, ATTRIBUTE_MODIFIER, ATTRIBUTE, ATTRIBUTE]",
                typesSince(mark).toString());
        Map<String, String> first = game.records.get(mark).getFields();
        assertEquals("generic.attackDamage", first.get("name"));
        assertEquals("7.5", first.get("value"));
        assertReplied(id + ": generic.attackDamage=7.5, generic.maxHealth=20.0, generic.movementSpeed=0.7.");

        run(AttributeSubCommand.modifier(), id + " generic.attackDamage");
        assertReplied("2 modifier(s) on generic.attackDamage: sharp add 3.0 (00000000-0000-0000-0000-000000000001), "
                + "rage multiplyBase 0.5 (00000000-0000-0000-0000-000000000002).");
        assertTrue(assertThrows(CommandException.class,
                () -> run(AttributeSubCommand.modifier(), id + " generic.luck")).getMessage().contains("no attribute"));

        run(new AssertSubCommand(), "attribute " + id + " generic.attackDamage modifier rage amount 0.5");
        assertEquals("pass", last("ASSERT").get("outcome"));
    }

    @Test
    void fixtureClaimListAndClearConfirmedOnALaterTick() throws Exception {
        FixtureRemovals removals = new FixtureRemovals();
        MinecraftForge.EVENT_BUS.register(removals);
        SessionManager.start("jobs", RecordContext.Snapshot.NONE);
        try {
            Entity cow = spawn("cow", 60.5, 60.5);
            FixtureSubCommand fixture = new FixtureSubCommand();
            run(fixture, "claim cow " + cow.func_110124_au());
            assertTrue(cow.func_184216_O().contains("devtool.fx.jobs.cow"));
            assertEquals("claim", last("FIXTURE").get("action"));
            assertTrue(assertThrows(CommandException.class, () -> run(fixture, "claim me Dev"))
                    .getMessage().contains("A player cannot be a fixture"));

            run(fixture, "list");
            assertReplied("1 fixture(s): cow=loaded.");
            run(fixture, "clear cow");
            assertReplied("Fixtures: 1 removal(s) scheduled, 0 refused, 0 not loaded.");
            assertEquals("list", last("FIXTURE").get("action"));
            game.ticks(2);
            assertEquals("clear", last("FIXTURE").get("action"));
            assertEquals("removed", last("FIXTURE").get("outcome"));
        } finally {
            SessionManager.stop(RecordContext.Snapshot.NONE, "test");
            MinecraftForge.EVENT_BUS.unregister(removals);
        }
    }
}
