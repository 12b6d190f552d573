package com.veldemex.agenttesttoolkit.command.sub;

import com.veldemex.agenttesttoolkit.bundle.Replies;
import com.veldemex.agenttesttoolkit.command.Senders;
import com.veldemex.agenttesttoolkit.command.SubCommand;
import com.veldemex.agenttesttoolkit.config.ToolkitConfigLoader;
import com.veldemex.agenttesttoolkit.inspect.Assertions;
import com.veldemex.agenttesttoolkit.inspect.Attributes;
import com.veldemex.agenttesttoolkit.inspect.EntityTarget;
import com.veldemex.agenttesttoolkit.inspect.NbtLookup;
import com.veldemex.agenttesttoolkit.inspect.NbtPath;
import com.veldemex.agenttesttoolkit.inspect.RadiusFilter;
import com.veldemex.agenttesttoolkit.logging.EventType;
import com.veldemex.agenttesttoolkit.logging.LogRecord;
import com.veldemex.agenttesttoolkit.logging.RecordContext;
import com.veldemex.agenttesttoolkit.logging.ToolkitLog;
import com.veldemex.agenttesttoolkit.state.SessionStamp;
import com.veldemex.agenttesttoolkit.state.ToolkitState;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.WrongUsageException;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityList;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.DimensionManager;

public final class AssertSubCommand implements SubCommand {

    /**
     * This list feeds tab completion only. The subjects are dispatched by execute's own string
     * checks.
     */
    private static final List<String> SUBJECTS = Arrays.asList(
            "entities", "entity", "player", "attribute", "nbt");

    /**
     * This cap bounds the radius for both the entities count form and the entity within form.
     */
    private static final double MAX_RADIUS = 256.0D;

    @Override
    public String getName() { return "assert"; }

    @Override
    public String getDescription() {
        return "Compare an observation against a declared value and record the outcome";
    }

    @Override
    public String getUsage() {
        return "assert <entities count <n> within <r> [type <id>] [name <name>]"
                + " | entity <uuid> <present|absent [at <x> <y> <z>]"
                + " | dimension <d>"
                + " | within <r> of <x> <y> <z>>"
                + " | entity <selector|uuid> health <n>"
                + " | player <name> <dimension <d> | gamemode <mode> | health <n>>"
                + " | attribute <target> <attribute> <value <n> | modifier <uuid|name> [amount <n>]>"
                + " | nbt <entity <target> | block <x> <y> <z> | held> <path> <value>>";
    }

    // The non-player forms can run from the console or a command block.
    @Override
    public boolean requiresPlayer() { return false; }

    @Override
    public void execute(MinecraftServer server, ICommandSender sender, String[] args)
            throws CommandException {
        // Every subject needs at least one word after it, so shorter input is rejected before a
        // record is created.
        if (args.length < 2) {
            throw new WrongUsageException("/devtool " + getUsage());
        }

        // The subject word is case-insensitive, but keywords such as count, within, of, at, type
        // and name are matched exactly.
        String subject = args[0].toLowerCase(java.util.Locale.ROOT);

        // The record is stamped before dispatch so each branch can add its own fields to it. A
        // usage error thrown inside a branch skips the write further down, so only assertions that
        // reach a verdict are logged.
        LogRecord record = RecordContext.stamp(LogRecord.of(EventType.ASSERT), sender);
        SessionStamp.apply(record);

        Assertions.Result result;
        if ("entities".equals(subject)) {
            result = entitiesCount(sender, args, record);
        } else if ("entity".equals(subject)) {
            result = entity(server, sender, args, record);
        } else if ("player".equals(subject)) {
            result = player(server, args, record);
        } else if ("attribute".equals(subject)) {
            result = attribute(server, sender, args, record);
        } else if ("nbt".equals(subject)) {
            result = nbt(server, sender, args, record);
        } else {
            throw new WrongUsageException("/devtool " + getUsage());
        }

        record.add("expected", result.getExpected());
        record.add("observed", result.getObserved());
        record.add("outcome", result.getOutcome().recordName());
        if (result.getNote() != null) {
            record.add("note", result.getNote());
        }
        ToolkitLog.write(record);

        // The complete expected-versus-observed record goes to the session log
        // (written above); the sender gets the verdict and those same values, so
        // a miss still explains itself in chat.
        String summary = "expected " + result.getExpected()
                + ", observed " + result.getObserved();
        if (result.passed()) {
            Replies.send(sender, "[DevToolkit] Assertion passed: " + summary + ".");
        } else {
            // The failure is thrown only after the record is written, so a failed assertion is
            // both logged and reported to the sender as a command error.
            throw new CommandException(result.failureKey(),
                    summary + (result.getNote() == null ? "" : " (" + result.getNote() + ")"));
        }
    }

    private Assertions.Result entitiesCount(ICommandSender sender, String[] args, LogRecord record)
            throws CommandException {
        // entities count <n> within <r> [type <id>] [name <name>]
        if (args.length < 5 || !"count".equals(args[1]) || !"within".equals(args[3])) {
            throw new WrongUsageException(
                    "/devtool assert entities count <n> within <r> [type <id>] [name <name>]");
        }
        EntityPlayer player = Senders.asPlayer(sender);
        if (player == null) {
            throw new CommandException("[DevToolkit] entities count is anchored to a player.");
        }

        // The expected count must be between 0 and Long.MAX_VALUE, so a negative count is rejected
        // here.
        long expected = CommandBase.func_175760_a(args[2], 0L, Long.MAX_VALUE);
        double radius = CommandBase.func_175756_a(args[4], 0.0D, MAX_RADIUS);
        String type = null;
        String name = null;
        // The optional filters come in word pairs, so an odd count means a filter word has no
        // value. When a filter is repeated, the last value wins.
        if ((args.length - 5) % 2 != 0) {
            throw new WrongUsageException(
                    "/devtool assert entities count <n> within <r> [type <id>] [name <name>]");
        }
        for (int i = 5; i + 1 < args.length; i += 2) {
            if ("type".equals(args[i])) {
                type = args[i + 1];
            } else if ("name".equals(args[i])) {
                name = args[i + 1];
            } else {
                throw new WrongUsageException(
                        "/devtool assert entities count <n> within <r> [type <id>] [name <name>]");
            }
        }

        // The cube, with sides of 2 * radius, only narrows the world query. RadiusFilter.within
        // then decides whether each entity is inside the radius.
        AxisAlignedBB box = new AxisAlignedBB(
                player.field_70165_t - radius, player.field_70163_u - radius, player.field_70161_v - radius,
                player.field_70165_t + radius, player.field_70163_u + radius, player.field_70161_v + radius);
        long observed = 0;
        // Counts the entities around the player, excluding the player itself.
        for (Entity entity : player.field_70170_p.func_72839_b(player, box)) {
            if (!RadiusFilter.within(player.field_70165_t, player.field_70163_u, player.field_70161_v,
                    entity.field_70165_t, entity.field_70163_u, entity.field_70161_v, radius)) {
                continue;
            }
            if (type != null) {
                ResourceLocation id = EntityList.func_191301_a(entity);
                // An entity with no registry id never matches a type filter. The filter is
                // compared with the full id string, including its namespace.
                if (id == null || !type.equals(id.toString())) {
                    continue;
                }
            }
            // A name filter selects only entities that carry that custom name.
            if (name != null && !(entity.func_145818_k_() && name.equals(entity.func_95999_t()))) {
                continue;
            }
            observed++;
        }

        record.add("predicate", "entities.count");
        record.addDecimal("radius", radius);
        if (type != null) {
            record.add("type", type);
        }
        if (name != null) {
            record.add("name", name);
        }
        return Assertions.count(expected, observed);
    }

    private Assertions.Result entity(MinecraftServer server, ICommandSender sender,
            String[] args, LogRecord record) throws CommandException {
        // entity <uuid> <present | absent | dimension <d> | within <r> of <x> <y> <z>>
        if (args.length < 3) {
            throw new WrongUsageException(
                    "/devtool assert entity <uuid> <present|absent|dimension|within> ...");
        }
        // entity <target> health <n> resolves its target through the selector
        // grammar, so it takes more than a UUID.
        if ("health".equals(args[2].toLowerCase(java.util.Locale.ROOT))) {
            return entityHealth(server, sender, args, record);
        }
        UUID uuid;
        try {
            uuid = UUID.fromString(args[1]);
        } catch (IllegalArgumentException notAUuid) {
            throw new CommandException("[DevToolkit] Not a UUID: " + args[1]);
        }
        Entity found = server.func_175576_a(uuid);
        record.add("uuid", uuid.toString());

        String form = args[2].toLowerCase(java.util.Locale.ROOT);
        if ("present".equals(form) || "absent".equals(form)) {
            record.add("predicate", "entity." + form);

            // State-only answer: is the entity still there. Only meaningful once its
            // chunk is loaded, so we do NOT force a load; we ask the server whether
            // the region is available instead.
            Boolean regionLoaded = null;
            // An "at" without all three coordinates is rejected instead of being silently ignored.
            // The coordinates are read from indices 4 to 6.
            if (args.length > 3 && "at".equals(args[3]) && args.length < 7) {
                throw new WrongUsageException(
                        "/devtool assert entity <uuid> present|absent [at <x> <y> <z>]");
            }
            if (args.length >= 7 && "at".equals(args[3])) {
                // An explicit probe point anchors the region check.
                BlockPos at = CommandBase.func_175757_a(sender, args, 4, false);
                record.addBlockPos("at", at.func_177958_n(), at.func_177956_o(), at.func_177952_p());
                // The probe point is checked in the sender's world, not in the dimension where the
                // entity may be.
                regionLoaded = sender.func_130014_f_().func_175667_e(at);
            } else {
                // Otherwise anchor the region check on the last recorded fixture
                // placement of this entity, if there is one.
                ToolkitState.FixturePlace last =
                        ToolkitState.getFixturePlace(uuid.toString());
                if (last != null) {
                    BlockPos at = new BlockPos(last.x, last.y, last.z);
                    record.addBlockPos("at", last.x, last.y, last.z);
                    record.add("dimension", last.dimension);
                    net.minecraft.world.WorldServer world =
                            net.minecraftforge.common.DimensionManager.getWorld(last.dimension);
                    // A dimension with no loaded world counts as an unloaded region.
                    regionLoaded = world != null && world.func_175667_e(at);
                }
            }

            // A null value means no anchor was found, and it is passed to presence as null.
            if (regionLoaded != null) {
                record.add("regionLoaded", regionLoaded.booleanValue());
            }
            // A lookup can still return an entity that has died but not yet been
            // removed; it is passed on as dead and flagged in the record.
            boolean dead = found != null && !found.func_70089_S();
            if (dead) {
                record.add("dead", true);
            }
            return Assertions.presence("present".equals(form), found != null, dead, regionLoaded);
        }

        // This check comes before the form is matched, so with an unknown UUID any form other than
        // present or absent ends here as a missing entity, not as a usage error.
        if (found == null) {
            // Unknown UUID with a payload predicate: nothing to observe, so it is
            // judged as an expected entity that is missing.
            record.add("predicate", "entity." + form);
            return Assertions.presence(true, false, null);
        }
        if ("dimension".equals(form)) {
            if (args.length < 4) {
                throw new WrongUsageException("/devtool assert entity <uuid> dimension <d>");
            }
            record.add("predicate", "entity.dimension");
            return Assertions.equalsText(args[3], Integer.toString(found.field_71093_bK));
        }
        if ("within".equals(form)) {
            // entity <uuid> within <r> of <x> <y> <z>
            if (args.length < 8 || !"of".equals(args[4])) {
                throw new WrongUsageException(
                        "/devtool assert entity <uuid> within <r> of <x> <y> <z>");
            }
            double radius = CommandBase.func_175756_a(args[3], 0.0D, MAX_RADIUS);
            BlockPos of = CommandBase.func_175757_a(sender, args, 5, false);
            record.add("predicate", "entity.within");
            record.addBlockPos("of", of.func_177958_n(), of.func_177956_o(), of.func_177952_p());
            record.addEntityPos("pos", found.field_70165_t, found.field_70163_u, found.field_70161_v);
            // The block position is moved to the block centre on x and z only; y stays at the
            // block floor, where the entity's y sits. For example, of 10 64 -3 and an entity at
            // 10.5 64 -2.5 give a distance of 0.
            double dx = found.field_70165_t - (of.func_177958_n() + 0.5);
            double dy = found.field_70163_u - of.func_177956_o();
            double dz = found.field_70161_v - (of.func_177952_p() + 0.5);
            return Assertions.withinRadius(radius, Math.sqrt(dx * dx + dy * dy + dz * dz));
        }
        throw new WrongUsageException(
                "/devtool assert entity <uuid> <present|absent|dimension|within> ...");
    }

    /**
     * {@code assert attribute <target> <attribute> <value <n> | modifier <uuid|name>
     * [amount <n>]>}. Reads one attribute on one entity and compares it: the
     * attribute's {@code value} against an expected number, or whether a modifier is
     * present with a matching amount.
     */
    private Assertions.Result attribute(MinecraftServer server, ICommandSender sender,
            String[] args, LogRecord record) throws CommandException {
        String usage =
                "/devtool assert attribute <target> <attribute>"
                        + " <value <n> | modifier <uuid|name> [amount <n>]>";
        if (args.length < 5) {
            throw new WrongUsageException(usage);
        }
        EntityLivingBase entity = requireLiving(server, sender, args[1], "attributes");
        record.add("targetUuid", entity.func_110124_au().toString());

        // A null value means the attribute was not found on the entity. The raw argument is
        // recorded in its place, and the comparison receives null.
        Attributes.Attribute observed = Attributes.read(entity, args[2]);
        record.add("attribute", observed == null ? args[2] : observed.getName());

        String form = args[3].toLowerCase(java.util.Locale.ROOT);
        if ("value".equals(form)) {
            // The value form takes exactly one number, so extra words are a usage error.
            if (args.length != 5) {
                throw new WrongUsageException(usage);
            }
            record.add("predicate", "attribute.value");
            return Assertions.attributeValue(CommandBase.func_175765_c(args[4]),
                    observed == null ? null : Double.valueOf(observed.getValue()));
        }
        if ("modifier".equals(form)) {
            ModifierArgs parsed = parseModifier(args, 4, usage);
            record.add("predicate", "attribute.modifier");
            record.add("modifier", parsed.reference);
            return Assertions.modifier(parsed.reference, parsed.amount,
                    observed == null ? null : observed.getModifiers());
        }
        throw new WrongUsageException(usage);
    }

    /**
     * Resolves a target that must be exactly one living entity. The error is
     * specific when the kind is wrong.
     */
    private static EntityLivingBase requireLiving(MinecraftServer server, ICommandSender sender,
            String target, String lacks) throws CommandException {
        Entity entity = EntityTarget.requireExactlyOne(server, sender, target);
        if (!(entity instanceof EntityLivingBase)) {
            ToolkitLog.error("Target has no " + lacks,
                    target + " is " + EntityList.func_191301_a(entity));
            throw new CommandException("[DevToolkit] " + target
                    + " is not a living entity, so it has no " + lacks + ".");
        }
        return (EntityLivingBase) entity;
    }

    /**
     * {@code assert entity <selector|uuid> health <n>}. The target resolves through
     * the shared selector grammar, so a UUID, a player name and a standard selector
     * all reach the same entity. The comparison is numeric: {@code 20} and
     * {@code 20.0} are the same health. A single entity is required — an ambiguous
     * target is an error, not one of the matches.
     */
    private Assertions.Result entityHealth(MinecraftServer server, ICommandSender sender,
            String[] args, LogRecord record) throws CommandException {
        if (args.length != 4) {
            throw new WrongUsageException(
                    "/devtool assert entity <selector|uuid> health <n>");
        }
        double expected = CommandBase.func_175765_c(args[3]);
        record.add("predicate", "entity.health");

        // A UUID that does not name a loaded entity, but has a recorded fixture place
        // in an unloaded region, is reported as unloaded instead of being looked up.
        if (EntityTarget.classify(args[1]) == EntityTarget.Form.UUID) {
            // The UUID is rewritten in canonical form from UUID.toString, the same key the
            // present/absent branch uses for getFixturePlace.
            String uuid = UUID.fromString(args[1]).toString();
            int[] last = lastFixturePlace(uuid);
            // This runs before requireExactlyOne, so an unloaded fixture gets an unloaded verdict
            // instead of a "no such entity" error. A null result falls through to the ordinary
            // lookup.
            Assertions.Result unloaded = unloadedHealth(expected, uuid,
                    server.func_175576_a(UUID.fromString(uuid)) != null, last,
                    last != null && placeLoaded(last), record);
            if (unloaded != null) {
                return unloaded;
            }
        }

        Entity entity = EntityTarget.requireExactlyOne(server, sender, args[1]);
        ResourceLocation type = EntityList.func_191301_a(entity);
        boolean living = entity instanceof EntityLivingBase;
        // Health is read from the server-side entity; a dead entity is flagged in
        // the record.
        return livingHealth(expected, args[1], entity.func_110124_au().toString(),
                type == null ? entity.getClass().getSimpleName() : type.toString(), living,
                living ? ((EntityLivingBase) entity).func_110143_aJ() : 0.0F,
                entity.field_70128_L, record);
    }

    /**
     * Health verdict for a fixture that is not loaded. Null means the ordinary
     * lookup's answer is the right one: the entity is loaded, it carries no recorded
     * place, or that place is loaded.
     */
    static Assertions.Result unloadedHealth(double expected, String uuid, boolean entityLoaded,
            int[] lastPlace, boolean lastPlaceLoaded, LogRecord record) {
        return recordUnloaded(uuid, entityLoaded, lastPlace, lastPlaceLoaded, record)
                ? Assertions.healthUnloaded(expected) : null;
    }

    /**
     * Returns true, and records the last place, when the entity is not loaded and its
     * recorded last place ({@code dimension, x, y, z}) is not loaded either.
     */
    static boolean recordUnloaded(String uuid, boolean entityLoaded, int[] lastPlace,
            boolean lastPlaceLoaded, LogRecord record) {
        // The unloaded verdict needs all three conditions: the entity is not loaded, it has a
        // recorded place, and that place is not loaded.
        if (entityLoaded || lastPlace == null || lastPlaceLoaded) {
            return false;
        }
        record.add("uuid", uuid);
        record.addBlockPos("at", lastPlace[1], lastPlace[2], lastPlace[3]);
        record.add("dimension", lastPlace[0]);
        record.add("regionLoaded", false);
        return true;
    }

    private static int[] lastFixturePlace(String uuid) {
        ToolkitState.FixturePlace last = ToolkitState.getFixturePlace(uuid);
        // The array layout is dimension, x, y, z, which recordUnloaded and placeLoaded both index
        // by position.
        return last == null ? null : new int[]{last.dimension, last.x, last.y, last.z};
    }

    private static boolean placeLoaded(int[] place) {
        net.minecraft.world.WorldServer world =
                net.minecraftforge.common.DimensionManager.getWorld(place[0]);
        // A dimension with no loaded world counts as not loaded.
        return world != null && world.func_175667_e(new BlockPos(place[1], place[2], place[3]));
    }

    /**
     * {@code assert nbt <target …> <path> <value>}. Reads the NBT of the target
     * through {@link NbtTargets}, the same reader {@code nbt get} uses, then compares
     * the node at the path against the expected value.
     */
    private Assertions.Result nbt(MinecraftServer server, ICommandSender sender, String[] args,
            LogRecord record) throws CommandException {
        // args[0] is the "nbt" subject word; the rest mirrors "nbt get".
        String[] target = java.util.Arrays.copyOfRange(args, 1, args.length);
        // execute requires at least two arguments, so target always has a first word.
        String kind = target[0].toLowerCase(java.util.Locale.ROOT);
        // A negative result marks an unknown target kind. Otherwise the path must start at index
        // next.
        int next = NbtTargets.words(kind);
        if (next < 0 || target.length <= next) {
            throw new WrongUsageException(
                    "/devtool assert nbt <entity <selector|uuid|entityId> | block <x> <y> <z> | held> <path> <value>");
        }
        // The words after the target are joined again, so NbtPath.end decides where the path
        // stops, even if the path or value contains spaces.
        String[] split = splitPathAndValue(NbtTargets.joinFrom(target, next));
        if (split == null) {
            throw new WrongUsageException(
                    "/devtool assert nbt <entity <selector|uuid|entityId> | block <x> <y> <z> | held> <path> <value>");
        }
        NbtPath path = NbtTargets.parsePath(split[0]);
        String expected = split[1];
        record.add("predicate", "nbt." + kind);
        record.add("target", kind);

        NbtTargets.Read read;
        if ("entity".equals(kind)) {
            // As with entity health: a fixture whose recorded last place is unloaded
            // is reported as unloaded.
            if (EntityTarget.classify(target[1]) == EntityTarget.Form.UUID) {
                String uuid = UUID.fromString(target[1]).toString();
                int[] last = lastFixturePlace(uuid);
                if (recordUnloaded(uuid, server.func_175576_a(UUID.fromString(uuid)) != null, last,
                        last != null && placeLoaded(last), record)) {
                    record.add("path", path.toString());
                    // The path is recorded here because this early return skips the shared
                    // record.add for the path below.
                    return Assertions.nbtUnloaded(expected);
                }
            }
            read = NbtTargets.entity(server, sender, target, record);
        } else if ("block".equals(kind)) {
            read = NbtTargets.block(sender, target, record, false);
        } else { // held
            read = NbtTargets.held(sender, record, true);
        }
        record.add("path", path.toString());

        // An unloaded target skips the lookup and gets its own verdict.
        if (read.unloaded) {
            return Assertions.nbtUnloaded(expected);
        }
        NbtLookup.Result found = read.tag == null ? null
                : NbtLookup.resolve(read.tag, path, ToolkitConfigLoader.get().getMaxNbtOutputLength());
        return compareNbt(expected, found, record);
    }

    /**
     * Splits {@code <path> <value>} where {@link NbtPath#end} says the path stops.
     * Null means there is no value after the path, or no path at all.
     */
    static String[] splitPathAndValue(String rest) {
        int end = NbtPath.end(rest);
        // A result of 0 means there is no path. A result at or past the last index means nothing
        // follows the single separator. For example, "a.b 5" ends at 3 and gives "a.b" and "5",
        // while "a.b " gives null.
        if (end == 0 || end >= rest.length() - 1) {
            return null;
        }
        return new String[] {rest.substring(0, end), rest.substring(end + 1)};
    }

    /**
     * Records the looked-up value and compares it against the expectation through
     * {@link Assertions#nbtValue}.
     */
    static Assertions.Result compareNbt(String expected, NbtLookup.Result found, LogRecord record) {
        NbtTargets.addValue(record, found);
        // A missing tag and a path that resolves to nothing are both judged as not found.
        if (found == null || !found.isFound()) {
            return Assertions.nbtValue(expected, false, null, false);
        }
        // Records whether the comparison was numeric or textual.
        record.add("comparedAs",
                Assertions.nbtComparesAsNumbers(expected, found.getValue(), found.isNumber())
                        ? "number" : "text");
        return Assertions.nbtValue(expected, true, found.getValue(), found.isNumber());
    }

    /**
     * Health verdict for a resolved target; a target that is not living is an error.
     */
    static Assertions.Result livingHealth(double expected, String target, String uuid, String type,
            boolean living, float health, boolean isDead, LogRecord record)
            throws CommandException {
        if (!living) {
            ToolkitLog.error("Target has no health", target + " is " + type);
            throw new CommandException("[DevToolkit] " + target
                    + " is not a living entity, so it has no health.");
        }
        record.add("targetUuid", uuid);
        // A health of zero or less is also flagged as dead, even when the entity is not yet marked
        // dead.
        if (isDead || health <= 0.0F) {
            record.add("dead", true);
        }
        return Assertions.health(expected, health);
    }

    /** A parsed {@code modifier <uuid|name> [amount <n>]} tail. */
    static final class ModifierArgs {
        final String reference;
        final Double amount;

        ModifierArgs(String reference, Double amount) {
            this.reference = reference;
            this.amount = amount;
        }
    }

    /** Splits the reference from an optional {@code amount <n>} at the end. */
    static ModifierArgs parseModifier(String[] args, int from, String usage)
            throws CommandException {
        int end = args.length;
        // A trailing "amount" with no number after it is rejected instead of being read as part of
        // the reference.
        if (end > from && "amount".equalsIgnoreCase(args[end - 1])) {
            // trailing "amount" with its value missing
            throw new WrongUsageException(usage);
        }
        // Exactly "amount <n>" would otherwise take the amount and leave an empty reference.
        if (end - from == 2 && "amount".equalsIgnoreCase(args[from])) {
            // only "amount <n>" given, with no reference for it to qualify
            throw new WrongUsageException(usage);
        }
        Double amount = null;
        // An amount pair counts only when at least one word is left for the reference. For
        // example, Speed boost amount 0.5 gives the reference "Speed boost" and the amount 0.5.
        if (end - from >= 3 && "amount".equalsIgnoreCase(args[end - 2])) {
            amount = CommandBase.func_175765_c(args[end - 1]);
            end -= 2;
        }
        if (end <= from) {
            throw new WrongUsageException(usage);
        }
        StringBuilder reference = new StringBuilder(args[from]);
        for (int i = from + 1; i < end; i++) {
            // A reference made of several words is joined with single spaces, so the original
            // spacing is not kept.
            reference.append(' ').append(args[i]);
        }
        return new ModifierArgs(reference.toString(), amount);
    }

    private Assertions.Result player(MinecraftServer server, String[] args, LogRecord record)
            throws CommandException {
        // player <name> <dimension <d> | gamemode <mode> | health <n>>
        if (args.length < 4) {
            throw new WrongUsageException(
                    "/devtool assert player <name> <dimension <d>|gamemode <mode>|health <n>>");
        }
        net.minecraft.entity.player.EntityPlayerMP player =
                server.func_184103_al().func_152612_a(args[1]);
        record.add("player", args[1]);
        String form = args[2].toLowerCase(java.util.Locale.ROOT);
        record.add("predicate", "player." + form);
        // Any form, even an unknown one, gets the offline verdict against no value instead of a
        // usage error.
        if (player == null) {
            record.add("note", "player not online");
            // An offline player has nothing to observe; the expectation is compared
            // against no value.
            return Assertions.equalsText(args[3], null);
        }
        if ("dimension".equals(form)) {
            return Assertions.equalsText(args[3], Integer.toString(player.field_71093_bK));
        }
        if ("gamemode".equals(form)) {
            // Only the expected side is lowercased before the comparison.
            return Assertions.equalsText(args[3].toLowerCase(java.util.Locale.ROOT),
                    player.field_71134_c.func_73081_b().func_77149_b());
        }
        if ("health".equals(form)) {
            // Compared numerically: "20" and "20.0" are the same health.
            return Assertions.health(CommandBase.func_175765_c(args[3]), player.func_110143_aJ());
        }
        throw new WrongUsageException(
                "/devtool assert player <name> <dimension <d>|gamemode <mode>|health <n>>");
    }

    @Override
    public List<String> getTabCompletions(MinecraftServer server, ICommandSender sender,
            String[] args) {
        if (args.length <= 1) {
            // Completion is offered only for the subject word.
            return CommandBase.func_175762_a(args, SUBJECTS);
        }
        return Collections.emptyList();
    }
}
