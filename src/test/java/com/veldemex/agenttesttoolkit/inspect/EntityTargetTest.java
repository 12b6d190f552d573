/*
 * Checks EntityTarget, which classifies a target string as a selector, UUID, entity id or player
 * name. It resolves a target on a running server to all matches or to exactly one. A started Game
 * provides the server and player Dev, plus a pig and a cow that share the name Target so a name
 * selector finds two.
 */
package com.veldemex.agenttesttoolkit.inspect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldemex.agenttesttoolkit.Game;

import java.util.UUID;

import net.minecraft.command.CommandException;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityList;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.World;

import org.junit.jupiter.api.Test;

class EntityTargetTest {

    /**
     * Both test entities go through here at the same spot with the name Target.
     */
    private static Entity spawn(World world, String type, String name) {
        Entity entity = EntityList.func_188429_b(new ResourceLocation(type), world);
        entity.func_96094_a(name);
        entity.func_70012_b(3.5, 4, 3.5, 0F, 0F);
        world.func_72838_d(entity);
        return entity;
    }

    @Test
    void eachFormResolvesThroughItsOwnRouteAndOnlyOneMatchIsAccepted() throws Exception {
        assertEquals(EntityTarget.Form.SELECTOR, EntityTarget.classify("@e[type=pig]"));
        assertEquals(EntityTarget.Form.UUID, EntityTarget.classify("0000000A-0000-0000-0000-000000000001"));
        assertEquals(EntityTarget.Form.ENTITY_ID, EntityTarget.classify("42"));
        // UUID.fromString would accept this, but it has not the shape of a UUID.
        assertEquals(EntityTarget.Form.PLAYER_NAME, EntityTarget.classify("1-2-3-4-5"));

        Game game = Game.start();
        MinecraftServer server = game.host.server;
        EntityPlayerMP dev = game.host.player("Dev");
        Entity pig = spawn(server.func_71218_a(0), "pig", "Target");
        spawn(server.func_71218_a(0), "cow", "Target");

        // The same pig is found by its UUID text, by its number and by a selector narrowed with
        // type. A player name resolves to Dev.
        assertSame(pig, EntityTarget.requireExactlyOne(server, dev, pig.func_110124_au().toString()));
        assertSame(pig, EntityTarget.requireExactlyOne(server, dev, Integer.toString(pig.func_145782_y())));
        assertSame(dev, EntityTarget.requireExactlyOne(server, dev, "Dev"));
        assertSame(pig, EntityTarget.requireExactlyOne(server, dev, "@e[type=pig,name=Target]"));
        assertEquals(2, EntityTarget.matchAll(server, dev, "@e[name=Target]").size());
        // An unknown UUID gives an empty list rather than an exception.
        assertTrue(EntityTarget.matchAll(server, dev, UUID.randomUUID().toString()).isEmpty());

        // More than one match throws a CommandException that reports the count, and so does no
        // match at all.
        CommandException many = assertThrows(CommandException.class,
                () -> EntityTarget.requireExactlyOne(server, dev, "@e[name=Target]"));
        assertTrue(many.getMessage().contains("matches 2 entities"), many.getMessage());
        assertThrows(CommandException.class, () -> EntityTarget.requireExactlyOne(server, dev, "Nobody"));
    }
}
