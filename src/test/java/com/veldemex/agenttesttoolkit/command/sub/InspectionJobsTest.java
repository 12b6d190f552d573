/*
 * Drives the inspection and fixture subcommands end to end through one started game shared by
 * every test. start opens a session named jobs. Each test then places blocks or summons entities
 * from the console, types /devtool lines as chat, and checks both the reply text and the records
 * the command added to game.records. Because the game and its record list are shared, each test
 * works at its own coordinates and reads records either after a mark it took first or through
 * last, which gives the newest record of a type.
 */
package com.veldemex.agenttesttoolkit.command.sub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldemex.agenttesttoolkit.Game;
import com.veldemex.agenttesttoolkit.logging.LogRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.WorldServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The inspection and fixture jobs, typed as /devtool commands by Dev in the launcher's world. */
class InspectionJobsTest {

    /**
     * These are shared by every test, so blocks, entities, fixtures and records left by one test
     * are still there for the next.
     */
    private static Game game;
    private static WorldServer world;

    @BeforeAll
    static void start() throws Exception {
        game = Game.start();
        world = game.host.server.func_71218_a(0);
        // Opened once before all tests; the fixture test expects its claim tag to carry this
        // session name, jobs.
        game.chat("/devtool session start jobs");
    }

    /** Dev types {@code /devtool <line>}; what the game printed for it holds {@code [DevToolkit] <text>}. */
    private static void assertReplied(String line, String text) {
        List<String> printed = game.chat("/devtool " + line);
        // The match is a substring of all printed lines joined by List.toString, so text may be
        // just the start of a reply; the printed list becomes the failure message.
        assertTrue(printed.toString().contains("[DevToolkit] " + text), printed.toString());
    }

    private static Map<String, String> last(String type) {
        return game.last(type).getFields();
    }

    private static List<String> typesSince(int mark) {
        List<String> types = new ArrayList<>();
        // The records are copied before slicing so the sublist is a snapshot rather than a view of
        // the live list; mark must be a size taken earlier, or subList throws.
        for (LogRecord record : new ArrayList<>(game.records).subList(mark, game.records.size())) {
            types.add(record.getEventType().name());
        }
        return types;
    }

    /** Summons from the console and returns the new entity. */
    private static Entity summon(String args) {
        game.console("summon " + args);
        // The last element of that list is taken as the entity just summoned, which only holds if
        // the summon added exactly one entity and nothing else appeared meanwhile.
        return world.field_72996_f.get(world.field_72996_f.size() - 1);
    }

    @Test
    void findCountsHitsAndUnloadedChunksAndRefusesWithItsKeys() {
        // Two wheat blocks at age=7 inside the later box, and one at age=3 that the age=7 filter
        // must leave out.
        game.console("setblock 1 10 1 wheat age=7");
        game.console("setblock -20 12 5 wheat age=7");
        game.console("setblock 2 10 1 wheat age=3");

        int mark = game.records.size();
        // The box from -30 0 0 to 10 20 10 holds both age=7 blocks; two BLOCK_FOUND records
        // precede the single BLOCK_SEARCH summary, and the one at x=-20 comes first.
        assertReplied("find block wheat age=7 -30 0 0 10 20 10", "Found 2 wheat; 0 chunks not loaded and not searched.");
        assertEquals("[BLOCK_FOUND, BLOCK_FOUND, BLOCK_SEARCH]", typesSince(mark).toString());
        assertEquals("-20", game.records.get(mark).getFields().get("posX"));
        assertEquals("2", last("BLOCK_SEARCH").get("found"));

        // x 100000 to 100040 covers chunk columns 6250 to 6252 at chunk z 0, which is three
        // chunks; none is loaded, so all three are counted as skipped.
        assertReplied("find block wheat 100000 0 0 100040 5 0", "Found 0 wheat; 3 chunks not loaded and not searched.");
        assertEquals("3", last("BLOCK_SEARCH").get("chunksSkipped"));

        assertReplied("find block nosuch 0 0 0 1 1 1", "Unknown block: nosuch.");
        // A fence's connections are worked out when drawn, so no search can match them.
        assertReplied("find block fence north=true 0 0 0 1 1 1",
                "That block never has this state in the world: fence north=true (not stored in the world");
        // x and z from 0 to 1000 each cover chunks 0 to 62, and 63 times 63 is 3969, above the cap
        // of 1024, so the command refuses before searching.
        assertReplied("find block stone 0 0 0 1000 0 1000", "The search box spans 3969 chunks; at most 1024 are searched.");
    }

    @Test
    void assertRepliesOnAPassAndWritesItsRecordBeforeFailing() {
        Entity pig = summon("pig 5.5 4 5.5");
        String uuid = pig.func_110124_au().toString();

        assertReplied("assert entity " + uuid + " within 2 of 5 4 5",
                "Assertion passed: expected within 2.00, observed 0.00.");
        assertEquals("pass", last("ASSERT").get("outcome"));

        // A failed assertion still replies and still writes its ASSERT record, with predicate,
        // outcome and the observed 20.00.
        assertReplied("assert entity " + uuid + " health 5", "Assertion failed: expected 5.00, observed 20.00.");
        Map<String, String> record = last("ASSERT");
        assertEquals("entity.health", record.get("predicate"));
        assertEquals("fail", record.get("outcome"));
        assertEquals("20.00", record.get("observed"));

        // The pig is looked up by its numeric entity id here rather than its uuid; the record
        // notes lookup=entityId and that the value was compared as a number.
        game.chat("/devtool assert nbt entity " + pig.func_145782_y() + " Pos[1] 4");
        assertEquals("number", last("ASSERT").get("comparedAs"));
        assertEquals("entityId", last("ASSERT").get("lookup"));
    }

    @Test
    void nbtGetRepliesWithTheValueAndRecordsIt() {
        game.console("setblock 40 5 40 chest");
        String cow = summon("cow 44.5 4 44.5 {CustomName:\"Daisy\"}").func_110124_au().toString();

        // One key of the block's tile entity is read; the record gives the target kind, whether a
        // tile entity exists, and the position.
        assertReplied("nbt get block 40 5 40 id", "id = minecraft:chest (string)");
        Map<String, String> record = last("NBT");
        assertEquals("block", record.get("target"));
        assertEquals("true", record.get("hasTileEntity"));
        assertEquals("40", record.get("posX"));

        // With no path, the whole compound is printed.
        assertReplied("nbt get block 40 5 40", "{x:40,y:5,z:40,id:\"minecraft:chest\",Items:[]}");

        assertReplied("nbt get entity " + cow + " CustomName", "CustomName = Daisy (string)");
        assertEquals("uuid", last("NBT").get("lookup"));
        // A path that resolves to nothing replies Nothing at and records found=false instead of
        // failing.
        assertReplied("nbt get entity " + cow + " Motion[0]", "Nothing at Motion.");
        assertEquals("false", last("NBT").get("found"));

        // Builds a stack tagged display.Name=Edge and sets it into the operator's inventory so the
        // held-item lookup finds it; the record then names the stack's item.
        NBTTagCompound display = new NBTTagCompound();
        display.func_74778_a("Name", "Edge");
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74782_a("display", display);
        ItemStack sword = new ItemStack(Items.field_151048_u, 1, 0);
        sword.func_77982_d(tag);
        EntityPlayerMP dev = game.host.player("Dev");
        dev.field_71071_by.func_70299_a(dev.field_71071_by.field_70461_c, sword);
        assertReplied("nbt get held display.Name", "display.Name = Edge (string)");
        assertEquals("minecraft:diamond_sword", last("NBT").get("item"));

        // a..b has an empty segment and is refused as a bad path.
        assertReplied("nbt get held a..b", "Bad NBT path");
        // An unloaded position is refused and named with its dimension; it is not loaded for the
        // read.
        assertReplied("nbt get block 100000 5 0", "The position 100000 5 0 in dimension 0 is not loaded.");
    }

    @Test
    void attributeAndModifierWriteWhatTheyReadAsRecords() {
        // Two attackDamage modifiers: sharp adds 3.0 with operation 0, and rage uses operation 1,
        // which the reply below names multiplyBase.
        String id = summon("zombie -40.5 4 -40.5 {Attributes:[{Name:\"generic.attackDamage\",Modifiers:["
                + "{Name:\"sharp\",Amount:3.0d,Operation:0,UUIDMost:0L,UUIDLeast:1L},"
                + "{Name:\"rage\",Amount:0.5d,Operation:1,UUIDMost:0L,UUIDLeast:2L}]}]}").func_110124_au().toString();

        int mark = game.records.size();
        // 7.5 is consistent with a base of 3.0: 3.0 plus sharp's 3.0 plus rage's 0.5 times 3.0.
        assertReplied("attribute " + id,
                id + ": generic.attackDamage=7.5, generic.maxHealth=20.0, generic.movementSpeed=0.7.");
        // Each ATTRIBUTE record is followed by one record per modifier on it, so attackDamage's
        // two modifiers sit between it and the next attribute.
        assertEquals("[ATTRIBUTE, ATTRIBUTE_MODIFIER, ATTRIBUTE_MODIFIER, ATTRIBUTE, ATTRIBUTE]",
                typesSince(mark).toString());
        Map<String, String> first = game.records.get(mark).getFields();
        assertEquals("generic.attackDamage", first.get("name"));
        assertEquals("7.5", first.get("value"));

        // Each modifier is shown with its operation name and the uuid built from UUIDMost 0 and
        // UUIDLeast 1 or 2.
        assertReplied("modifier " + id + " generic.attackDamage",
                "2 modifier(s) on generic.attackDamage: sharp add 3.0 (00000000-0000-0000-0000-000000000001), "
                + "rage multiplyBase 0.5 (00000000-0000-0000-0000-000000000002).");
        // An attribute the entity lacks is refused.
        assertReplied("modifier " + id + " generic.luck", id + " has no attribute");

        game.chat("/devtool assert attribute " + id + " generic.attackDamage modifier rage amount 0.5");
        assertEquals("pass", last("ASSERT").get("outcome"));
    }

    @Test
    void fixtureClaimListAndClearConfirmedOnALaterTick() {
        Entity cow = summon("cow 60.5 4 60.5");
        game.chat("/devtool fixture claim cow " + cow.func_110124_au());
        // The claim tag is devtool.fx, then the session name, then the name given to the fixture.
        assertTrue(cow.func_184216_O().contains("devtool.fx.jobs.cow"));
        assertEquals("claim", last("FIXTURE").get("action"));
        assertReplied("fixture claim me Dev", "A player cannot be a fixture");

        assertReplied("fixture list", "1 fixture(s): cow=loaded.");
        // clear only schedules the removal: right afterwards the newest FIXTURE record is still
        // the list one, and the clear record with outcome removed appears only after two ticks.
        assertReplied("fixture clear cow", "Fixtures: 1 removal(s) scheduled, 0 refused, 0 not loaded.");
        assertEquals("list", last("FIXTURE").get("action"));
        game.ticks(2);
        assertEquals("clear", last("FIXTURE").get("action"));
        assertEquals("removed", last("FIXTURE").get("outcome"));
    }
}
