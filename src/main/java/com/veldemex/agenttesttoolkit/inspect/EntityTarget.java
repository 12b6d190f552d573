/*
 * Turns a command's target text into entities. `classify` picks a form from the text's shape
 * alone, and `matchAll` runs the lookup for that form. `requireExactlyOne` narrows the result,
 * logging an error and throwing for zero or several matches. The selector and entity-id branches
 * return a new `ArrayList`, while the UUID and name branches return `listOf` lists, which cannot
 * be modified.
 */
package com.veldemex.agenttesttoolkit.inspect;

import com.veldemex.agenttesttoolkit.logging.ToolkitLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.command.CommandException;
import net.minecraft.command.EntitySelector;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.Entity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.WorldServer;

/**
 * Resolves the target argument of the inspection commands: a selector, a UUID, an entity id or a
 * player name.
 */
public final class EntityTarget {

    /** The forms a target argument can take, in the order {@link #classify} tries them. */
    public enum Form {
        SELECTOR("selector"),
        UUID("uuid"),
        ENTITY_ID("entityId"),
        PLAYER_NAME("playerName");

        private final String recordName;

        Form(final String recordName) {
            this.recordName = recordName;
        }

        /** The name written into a record's {@code lookup} field. */
        public String recordName() {
            return recordName;
        }
    }

    private EntityTarget() {
    }

    /**
     * The form of a target argument: {@code @…} is a selector, the 8-4-4-4-12 hex shape a UUID,
     * digits alone an entity id, and anything else a player name.
     */
    public static Form classify(final String text) {
        // Any text with a leading '@' is a selector, even a malformed one; its lookup in
        // `matchAll` may then throw.
        if (text.startsWith("@")) {
            return Form.SELECTOR;
        }
        if (Attributes.looksLikeUuid(text)) {
            return Form.UUID;
        }
        // Digits that do not fit an int can name no entity, so they are read as a name.
        if (text.matches("[0-9]{1,9}")) {
            return Form.ENTITY_ID;
        }
        return Form.PLAYER_NAME;
    }

    /**
     * Every entity the argument names; empty when none does.
     *
     * @throws CommandException when a selector does not parse
     */
    public static List<Entity> matchAll(final MinecraftServer server, final ICommandSender sender,
                                        final String text) throws CommandException {
        switch (classify(text)) {
            case SELECTOR:
                // Copied into a new list, so this branch's result can be modified.
                return new ArrayList<Entity>(EntitySelector.<Entity>func_179656_b(sender, text, Entity.class));
            case UUID:
                // A single lookup, wrapped so that no match gives an empty list.
                return listOf(server.func_175576_a(java.util.UUID.fromString(text)));
            case ENTITY_ID:
                // `classify` allows at most nine digits, so the value is at most 999999999 and
                // `parseInt` cannot overflow.
                final int id = Integer.parseInt(text);
                final List<Entity> found = new ArrayList<Entity>();
                // Entity ids are only known to the loaded worlds, so each loaded entity list is
                // searched; unloaded dimensions leave null entries.
                for (final WorldServer world : server.field_71305_c) {
                    if (world == null) {
                        continue;
                    }
                    // Every match is collected rather than the first, so `requireExactlyOne` can
                    // count them.
                    for (final Entity entity : world.field_72996_f) {
                        if (entity.func_145782_y() == id) {
                            found.add(entity);
                        }
                    }
                }
                return found;
            default:
                // Player names take the remaining form; a name that does not resolve gives an
                // empty list.
                return listOf(server.func_184103_al().func_152612_a(text));
        }
    }

    /**
     * The single entity the argument names.
     *
     * @throws CommandException when it names none, or more than one
     */
    public static Entity requireExactlyOne(final MinecraftServer server, final ICommandSender sender,
                                           final String text) throws CommandException {
        // Each failure is logged before the exception, so the log keeps the target text and the
        // match count.
        final List<Entity> found = matchAll(server, sender, text);
        if (found.isEmpty()) {
            ToolkitLog.error("No entity matches the target", text);
            throw new CommandException("[DevToolkit] No entity matches " + text + ".");
        }
        if (found.size() > 1) {
            ToolkitLog.error("Target matches more than one entity", text + ": " + found.size());
            throw new CommandException("[DevToolkit] " + text + " matches " + found.size()
                    + " entities; name exactly one.");
        }
        return found.get(0);
    }

    private static List<Entity> listOf(final Entity entity) {
        // Both results are immutable, so callers must not add to them.
        return entity == null ? Collections.<Entity>emptyList() : Collections.singletonList(entity);
    }
}
