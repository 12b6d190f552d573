/*
 * Handles the fixture actions of a session: claiming a non-player entity under a handle, listing
 * claims, scheduling removal of claimed entities, and giving claims up. Each action needs an
 * active DiagnosticSession and builds a FixtureLookup for that session's name to resolve handles
 * through. ToolkitState keeps the handle-to-uuid map that claim fills. Each handled fixture gets
 * its own FIXTURE record started by begin, and a per-handle refusal is written with an outcome and
 * reason instead of thrown, so an 'all' action goes on past a bad handle. Among per-handle
 * outcomes, only not-loaded fixtures in a strict clear end in a thrown error, after the reply is
 * sent.
 */
package com.veldemex.agenttesttoolkit.command.sub;

import com.veldemex.agenttesttoolkit.bundle.Replies;
import com.veldemex.agenttesttoolkit.command.SubCommand;
import com.veldemex.agenttesttoolkit.fixture.FixtureLookup;
import com.veldemex.agenttesttoolkit.fixture.FixtureOwnership;
import com.veldemex.agenttesttoolkit.fixture.FixtureRemovals;
import com.veldemex.agenttesttoolkit.fixture.FixtureTags;
import com.veldemex.agenttesttoolkit.inspect.EntityTarget;
import com.veldemex.agenttesttoolkit.logging.EventType;
import com.veldemex.agenttesttoolkit.logging.LogRecord;
import com.veldemex.agenttesttoolkit.logging.RecordContext;
import com.veldemex.agenttesttoolkit.logging.ToolkitLog;
import com.veldemex.agenttesttoolkit.state.DiagnosticSession;
import com.veldemex.agenttesttoolkit.state.SessionStamp;
import com.veldemex.agenttesttoolkit.state.ToolkitState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.WrongUsageException;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityList;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ResourceLocation;

/**
 * {@code /devtool fixture}
 * ({@code claim|list|clear|release}).
 *
 * <p>A refused action is still written as a record
 * with {@code outcome:"refused"}.
 *
 * <p>Removal routes through {@link FixtureRemovals}.
 */
public final class FixtureSubCommand implements SubCommand {

    /**
     * Used for tab completion of the first argument. execute compares against its own literals.
     */
    private static final List<String> ACTIONS = Arrays.asList(
            "claim", "list", "clear", "release");

    /** The literal that turns a skipped clear into a failure. */
    static final String STRICT = "strict";

    /** A strict clear left fixtures untouched. */
    public static final String KEY_NOT_LOADED =
            "devtool.fixture.notLoaded";

    @Override
    public String getName() {
        return "fixture";
    }

    @Override
    public String getDescription() {
        return "Claim, list, release, and remove entities the"
                + " session owns";
    }

    @Override
    public String getUsage() {
        return "fixture <claim <handle> <selector|uuid|entityId>"
                + " | list | clear <handle|all> [strict]"
                + " | release <handle|all>>";
    }

    @Override
    public boolean requiresPlayer() {
        return false;
    }

    @Override
    public void execute(final MinecraftServer server,
                        final ICommandSender sender,
                        final String[] args) throws CommandException {
        // An empty argument list fails before the session check.
        if (args.length == 0) {
            throw new WrongUsageException(
                    "/devtool " + getUsage(), new Object[0]);
        }
        // Every action needs the active session, because its name scopes both the lookup and the
        // ownership tags.
        DiagnosticSession session = ToolkitState
                .getActiveSession();
        if (session == null) {
            throw new CommandException(
                    "[DevToolkit] No active session."
                            + " Fixtures belong to a session:"
                            + " run devtool session start <name>"
                            + " first.", new Object[0]);
        }

        // The action word is matched case-insensitively under Locale.ROOT, so 'CLEAR' works
        // whatever the default locale.
        String action = args[0].toLowerCase(Locale.ROOT);
        if ("claim".equals(action)) {
            claim(server, sender, session, args);
        } else if ("list".equals(action)) {
            list(server, sender, session);
        } else if ("clear".equals(action)) {
            clear(server, sender, session, args);
        } else if ("release".equals(action)) {
            release(server, sender, session, args);
        } else {
            throw new WrongUsageException(
                    "/devtool " + getUsage(), new Object[0]);
        }
    }

    private void claim(final MinecraftServer server,
                       final ICommandSender sender,
                       final DiagnosticSession session,
                       final String[] args)
            throws CommandException {
        // Arguments after the third are ignored.
        if (args.length < 3) {
            throw new WrongUsageException("/devtool fixture claim"
                    + " <handle> <selector|uuid|entityId>",
                    new Object[0]);
        }
        String handle = args[1];
        // The handle check comes before the entity lookup, so a bad handle fails without resolving
        // the target.
        if (!FixtureTags.isHandleSafe(handle)) {
            throw new CommandException(
                    "[DevToolkit] A handle uses only letters,"
                            + " digits, _ and -: " + handle,
                    new Object[0]);
        }
        // The target may be a selector, uuid or entity id. Players are refused afterwards.
        Entity entity = EntityTarget
                .requireExactlyOne(server, sender, args[2]);
        if (entity instanceof EntityPlayer) {
            throw new CommandException(
                    "[DevToolkit] A player cannot be a fixture.",
                    new Object[0]);
        }

        // FixtureOwnership.decide gets everything it weighs: the session name, handle and uuid,
        // the entity's func_184216_O collection, the scan's cached state for the handle, the uuid
        // ToolkitState remembers for the handle, and any other carrier the scan finds.
        // decision.detail is the tag to add for CLAIM and ADOPT, and the conflicting name shown in
        // the message for OTHER_HANDLE and HANDLE_TAKEN.
        FixtureLookup scan =
                new FixtureLookup(server, session.getName());
        String uuid = entity.func_110124_au().toString();
        String cachedUuid = ToolkitState.getFixtureUuid(handle);
        FixtureOwnership.Cached cached = scan.cachedState(handle);
        FixtureOwnership.Decision decision = FixtureOwnership.decide(
                session.getName(), handle, uuid,
                entity.func_184216_O(), cached, cachedUuid,
                scan.otherCarrier(handle, entity));

        switch (decision.kind) {
            // These three refusals log an error and throw, and nothing is stored or tagged for
            // them.
            case OTHER_HANDLE:
                ToolkitLog.error("Entity is already a fixture"
                                + " of this session",
                        decision.detail);
                throw new CommandException(
                        "[DevToolkit] That entity is already"
                                + " claimed as " + decision.detail
                                + ". Claim it under that handle,"
                                + " or release it first.",
                        new Object[0]);
            case HANDLE_TAKEN:
                ToolkitLog.error("Fixture handle already claimed",
                        handle + " = " + decision.detail);
                throw new CommandException(
                        "[DevToolkit] Handle " + handle
                                + " already belongs to "
                                + decision.detail
                                + " in this session.",
                        new Object[0]);
            case ALREADY_CLAIMED:
                ToolkitLog.error("Fixture handle already claimed",
                        handle);
                throw new CommandException(
                        "[DevToolkit] Handle already claimed in"
                                + " this session: " + handle,
                        new Object[0]);
            case CLAIM:
            case ADOPT:
                // ADOPT skips func_184211_a, so a tag is added only for a new CLAIM. A false
                // return there stops the claim before any state is written.
                boolean adopted =
                        decision.kind
                                == FixtureOwnership.Kind.ADOPT;
                String tag = decision.detail;
                if (!adopted && !entity.func_184211_a(tag)) {
                    throw new CommandException(
                            "[DevToolkit] The entity already"
                                    + " carries 1024 tags;"
                                    + " cannot claim it.",
                            new Object[0]);
                }

                // State is stored only after the tag step succeeded, so a failed claim leaves
                // ToolkitState unchanged.
                ToolkitState.putFixture(handle, uuid);
                FixtureLookup.remember(entity);

                // The claim record is written here directly, and the adopted flag is present only
                // for an adoption.
                LogRecord record = begin(sender, "claim", handle);
                record.add("uuid", uuid);
                record.add("entityId",
                        entity.func_145782_y());
                ResourceLocation type =
                        EntityList.func_191301_a(entity);
                record.add("entity",
                        type == null ? null : type.toString());
                record.add("tag", tag);
                if (adopted) {
                    record.add("adopted", true);
                }
                record.add("dimension", entity.field_71093_bK);
                record.addEntityPos("pos", entity.field_70165_t,
                        entity.field_70163_u, entity.field_70161_v);
                ToolkitLog.write(record);
                Replies.send(sender,
                        "[DevToolkit] "
                                + (adopted ? "Adopted '"
                                : "Claimed '")
                                + handle + "' = " + uuid
                                + " ("
                                + (type == null ? "unknown"
                                : type.toString())
                                + "), tag " + tag + ".");
                return;
            default:
                throw new CommandException(
                        "[DevToolkit] A handle uses only letters,"
                                + " digits, _ and -: " + handle,
                        new Object[0]);
        }
    }

    private void list(final MinecraftServer server,
                      final ICommandSender sender,
                      final DiagnosticSession session) {
        FixtureLookup scan =
                new FixtureLookup(server, session.getName());
        List<String> handles = scan.handles();
        // An empty session still writes one record, with a null handle and a fixtures count of 0.
        if (handles.isEmpty()) {
            LogRecord record =
                    begin(sender, "list", null);
            record.add("fixtures", 0L);
            ToolkitLog.write(record);
            Replies.send(sender, "[DevToolkit] No fixtures"
                    + " claimed in this session.");
            return;
        }

        List<String> summary = new ArrayList<>();
        for (String handle : handles) {
            FixtureLookup.Found found = scan.resolve(handle);
            // Handles that resolve to null are skipped without a record, so the reply count can be
            // below handles.size(), which each record still reports as fixtures.
            if (found == null) {
                continue;
            }
            LogRecord record = begin(sender, "list", handle);
            record.add("fixtures", handles.size());
            record.add("uuid", found.uuid);
            record.add("state", found.state.recordName());
            record.add("carriers", found.carriers);

            // The last known place is added only when ToolkitState holds one for the uuid.
            ToolkitState.FixturePlace place =
                    ToolkitState.getFixturePlace(found.uuid);
            if (place != null) {
                record.add("dimension", place.dimension);
                record.addBlockPos("last", place.x, place.y,
                        place.z);
            }
            ToolkitLog.write(record);
            summary.add(handle + "="
                    + found.state.recordName());
        }
        Replies.send(sender, "[DevToolkit] "
                + summary.size() + " fixture(s): "
                + String.join(", ", summary) + ".");
    }

    private void clear(final MinecraftServer server,
                       final ICommandSender sender,
                       final DiagnosticSession session,
                       final String[] args)
            throws CommandException {
        // Strict needs exactly three arguments, the third equal to 'strict' in any case. So 'clear
        // a strict' is strict, 'clear a' is a plain clear, and both 'clear a x' and 'clear a b
        // strict' are usage errors.
        boolean strict = args.length == 3
                && STRICT.equals(args[2].toLowerCase(Locale.ROOT));
        if (args.length < 2 || (args.length > 2 && !strict)) {
            throw new WrongUsageException(
                    "/devtool fixture clear <handle|all> [strict]",
                    new Object[0]);
        }
        FixtureLookup scan =
                new FixtureLookup(server, session.getName());
        // handlesFor throws for an unknown single handle before any record is written.
        List<String> handles = handlesFor(scan, args[1]);

        int removed = 0;
        int refused = 0;
        int missing = 0;
        // The checks run in a set order: duplicate, already removing, not loaded, then the
        // ownership tag. Only an entity passing all four reaches FixtureRemovals.
        for (String handle : handles) {
            FixtureLookup.Found found = scan.resolve(handle);
            if (found == null) {
                continue;
            }
            Entity entity = found.entity;

            LogRecord record = begin(sender, "clear", handle);
            record.add("uuid", found.uuid);

            // A DUPLICATE state is refused with its carriers recorded, and nothing is removed.
            if (found.state == FixtureLookup.State.DUPLICATE) {
                record.add("outcome", "refused");
                record.add("reason", "duplicate");
                record.add("carriers", found.carriers);
                ToolkitLog.write(record);
                refused++;
                continue;
            }

            // The handle is dropped with clearFixture and counts toward none of the three totals
            // in the reply.
            if (found.state == FixtureLookup.State.REMOVING) {
                // Our own, already being removed. Forget it.
                record.add("state",
                        found.state.recordName());
                record.add("outcome", "alreadyRemoving");
                ToolkitLog.write(record);
                ToolkitState.clearFixture(handle);
                continue;
            }

            // A fixture with no loaded entity counts as missing, and in strict mode this count
            // later makes the command fail.
            if (entity == null) {
                record.add("state",
                        found.state.recordName());
                record.add("outcome", "notLoaded");
                ToolkitLog.write(record);
                missing++;
                continue;
            }

            String expectedTag = FixtureTags.tag(session.getName(), handle);
            // The entity must still carry this session's tag for the handle. If it does not, the
            // record lists the tags it carries instead.
            if (!entity.func_184216_O().contains(expectedTag)) {
                record.add("outcome", "refused");
                record.add("reason", "notOwned");
                record.add("tags",
                        String.join(",", entity.func_184216_O()));
                ToolkitLog.write(record);
                refused++;
                continue;
            }

            record.add("entityId", entity.func_145782_y());
            ResourceLocation type =
                    EntityList.func_191301_a(entity);
            record.add("entity",
                    type == null ? null : type.toString());
            record.addEntityPos("pos", entity.field_70165_t,
                    entity.field_70163_u, entity.field_70161_v);

            // FixtureRemovals.remove receives the prepared record, and this branch does not write
            // it itself. The reply counts these as removals scheduled.
            FixtureRemovals.remove(server, entity, handle, record);
            removed++;
        }

        Replies.send(sender, "[DevToolkit] Fixtures: "
                + removed + " removal(s) scheduled, "
                + refused + " refused, "
                + missing + " not loaded.");
        // The reply is sent first, so a failing strict clear still shows its counts.
        failIfStrict(strict, missing, handles.size());
    }

    /**
     * The error for a strict clear that skipped anything, or {@code null}.
     */
    static String strictFailure(final boolean strict,
                                final int notLoaded) {
        // For example, strict with 2 not loaded gives KEY_NOT_LOADED, while strict with 0, or any
        // count when not strict, gives null.
        return strict && notLoaded > 0 ? KEY_NOT_LOADED : null;
    }

    /** Throws when a strict clear left fixtures not loaded. */
    static void failIfStrict(final boolean strict,
                             final int notLoaded,
                             final int total)
            throws CommandException {
        // The not-loaded count is the message argument, and the log text sets it against the
        // total, as in '2 of 5'.
        String failure = strictFailure(strict, notLoaded);
        if (failure != null) {
            ToolkitLog.error("Strict fixture clear left"
                            + " fixtures not loaded",
                    notLoaded + " of " + total);
            throw new CommandException(failure,
                    new Object[] {notLoaded});
        }
    }

    private void release(final MinecraftServer server,
                         final ICommandSender sender,
                         final DiagnosticSession session,
                         final String[] args)
            throws CommandException {
        // As in claim, arguments past the handle are ignored.
        if (args.length < 2) {
            throw new WrongUsageException(
                    "/devtool fixture release <handle|all>",
                    new Object[0]);
        }
        FixtureLookup scan =
                new FixtureLookup(server, session.getName());
        List<String> handles = handlesFor(scan, args[1]);

        int released = 0;
        int refused = 0;
        int missing = 0;
        for (String handle : handles) {
            FixtureLookup.Found found = scan.resolve(handle);
            if (found == null) {
                continue;
            }
            LogRecord record = begin(sender, "release", handle);
            record.add("uuid", found.uuid);

            // The tag is built for each resolved handle, because both the ownership check and the
            // release itself need it.
            String tag = FixtureTags.tag(session.getName(), handle);

            if (found.state == FixtureLookup.State.DUPLICATE) {
                record.add("outcome", "refused");
                record.add("reason", "duplicate");
                record.add("carriers", found.carriers);
                ToolkitLog.write(record);
                refused++;
                continue;
            }
            // Ownership is checked only for a loaded entity, so an unloaded fixture falls through
            // to the not-loaded case. Unlike clear, there is no REMOVING case here.
            if (found.entity != null
                    && !found.entity.func_184216_O()
                    .contains(tag)) {
                record.add("outcome", "refused");
                record.add("reason", "notOwned");
                record.add("tags", String.join(
                        ",", found.entity.func_184216_O()));
                ToolkitLog.write(record);
                refused++;
                continue;
            }

            if (found.entity == null) {
                record.add("state",
                        found.state.recordName());
                record.add("outcome", "notLoaded");
                ToolkitLog.write(record);
                missing++;
                continue;
            }

            // Releasing removes the session tag from the entity with func_184197_b and drops the
            // handle from ToolkitState. This code does not remove the entity.
            found.entity.func_184197_b(tag);
            ToolkitState.removeFixture(handle);
            record.add("entityId", found.entity.func_145782_y());
            record.add("outcome", "released");
            ToolkitLog.write(record);
            released++;
        }
        // Unlike a strict clear, release does not fail for not-loaded fixtures, which only appear
        // in the count.
        Replies.send(sender,
                "[DevToolkit] Fixtures: " + released
                        + " released, " + refused + " refused, "
                        + missing + " not loaded.");
    }

    /** Handles an action applies to. Fails on an unknown handle. */
    private static List<String> handlesFor(
            final FixtureLookup scan, final String which)
            throws CommandException {
        // 'all' matches in any case and may return an empty list, in which case the action only
        // sends a reply with zero counts.
        if ("all".equalsIgnoreCase(which)) {
            return scan.handles();
        }
        // A single handle is resolved here and then again in the caller's loop.
        if (scan.resolve(which) == null) {
            throw new CommandException("[DevToolkit] No fixture"
                    + " claimed under handle " + which + ".",
                    new Object[0]);
        }
        return Collections.singletonList(which);
    }

    private static LogRecord begin(final ICommandSender sender,
                                   final String action,
                                   final String handle) {
        // Each record gets sender context and the session stamp before the action and handle. The
        // handle may be null, as in the empty list record.
        LogRecord record = RecordContext.stamp(
                LogRecord.of(EventType.FIXTURE), sender);
        SessionStamp.apply(record);
        record.add("action", action);
        record.add("handle", handle);
        return record;
    }

    @Override
    public List<String> getTabCompletions(
            final MinecraftServer server,
            final ICommandSender sender,
            final String[] args) {
        // The first argument completes to the four actions, and the third completes to strict only
        // after clear.
        if (args.length <= 1) {
            return CommandBase.func_175762_a(args, ACTIONS);
        }
        if (args.length == 3 && "clear".equalsIgnoreCase(args[0])) {
            return CommandBase.func_71530_a(
                    args, new String[] {STRICT});
        }
        // Handle suggestions come from the keys of ToolkitState.getFixtures plus 'all', not from a
        // world scan.
        if (args.length == 2
                && ("clear".equalsIgnoreCase(args[0])
                || "release".equalsIgnoreCase(args[0]))) {
            List<String> options =
                    new ArrayList<>(ToolkitState
                            .getFixtures().keySet());
            options.add("all");
            return CommandBase.func_175762_a(args, options);
        }
        return Collections.<String>emptyList();
    }
}
