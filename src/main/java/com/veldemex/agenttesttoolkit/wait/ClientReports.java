package com.veldemex.agenttesttoolkit.wait;

import com.veldemex.agenttesttoolkit.bundle.BundleExecution;
import com.veldemex.agenttesttoolkit.net.ClientActionReport;
import com.veldemex.agenttesttoolkit.net.ClientCapabilities;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;

/**
 * Server-side record of client-world steps and the reports clients send back about them, so a
 * bundle {@code wait} can be decided from what the client says it did.
 *
 * <p>Steps are keyed per player by the token a client action carries, so a report can only answer
 * the step it names. Steps per player are capped at {@link #MAX_STEPS}; everything a run recorded is
 * dropped when the run completes.
 */
public final class ClientReports {

    /** Steps retained per player before the oldest are discarded. */
    public static final int MAX_STEPS = 64;

    /** One client report. Immutable once built. */
    static final class Report {
        /**
         * result is kept exactly as given, null included. Only reason and fields are normalised.
         */
        final String result;
        final String reason;
        final Map<String, String> fields;

        Report(String result, String reason, Map<String, String> fields) {
            this.result = result;
            // An empty reason is stored as null, so readers need only a null check.
            this.reason = (reason == null || reason.isEmpty()) ? null : reason;
            // The caller's map is copied, so later changes to it never reach a stored report. A
            // null map becomes an empty one, so field() never reads from null.
            this.fields = fields == null
                    ? Collections.<String, String>emptyMap()
                    : Collections.unmodifiableMap(new LinkedHashMap<String, String>(fields));
        }

        /** The named field the client reported, or {@code null} when absent or empty. */
        String field(String name) {
            String value = fields.get(name);
            return (value == null || value.isEmpty()) ? null : value;
        }
    }

    /**
     * One sent step and whatever its answers have said so far.
     *
     * <p>A step can be answered more than once, so the record keeps the first answer, the last one,
     * and the last one that named a target.
     */
    static final class Step {
        final BundleExecution execution;
        final String playerName;
        final boolean forwarded;
        final String step;
        final long requestTick;
        /** Held input this step depended on, or null for a one-shot action that needs no holding. */
        final String input;
        final String expectUuid;
        /**
         * These stay null until reported() sees an answer, and are only written there under the
         * class lock.
         */
        Report first;
        Report last;
        Report target;

        Step(BundleExecution execution, String playerName, boolean forwarded, String step,
                long requestTick, String input, String expectUuid) {
            this.execution = execution;
            this.playerName = playerName;
            this.forwarded = forwarded;
            this.step = step;
            this.requestTick = requestTick;
            this.input = input;
            this.expectUuid = expectUuid;
        }
    }

    /**
     * A frame the client was asked for, and what it has said it did.
     *
     * <p>The outcome fields are written once, when the first matching report arrives.
     */
    public static final class Picture {
        final UUID player;
        final String playerName;
        final boolean ofAnother;
        final String label;
        final long requestTick;
        Boolean saved;
        String file;
        long frameClientTick;
        String reason;
        /** The player signed out before reporting the outcome. */
        boolean playerLeft;

        Picture(UUID player, String playerName, boolean ofAnother, String label, long requestTick) {
            this.player = player;
            this.playerName = playerName;
            this.ofAnother = ofAnother;
            this.label = label;
            this.requestTick = requestTick;
        }

        public UUID getPlayer() {
            return player;
        }
    }

    /**
     * Insertion order matters here: the first key of each player's map is the oldest step, and
     * that is the one evicted past MAX_STEPS.
     */
    private static final Map<UUID, LinkedHashMap<String, Step>> STEPS =
            new HashMap<UUID, LinkedHashMap<String, Step>>();

    /**
     * Held steps per player and run: the newest token for each held input.
     *
     * <p>Unlike {@link #STEPS} this is not capped.
     */
    private static final Map<UUID, Map<BundleExecution, Map<String, String>>> HOLDS =
            new HashMap<UUID, Map<BundleExecution, Map<String, String>>>();

    /** Pictures asked for per run: the newest per label. */
    private static final Map<BundleExecution, Map<String, Picture>> PICTURES =
            new IdentityHashMap<BundleExecution, Map<String, Picture>>();

    /** Runs already subscribed for cleanup, so a run is watched once no matter how many steps it sends. */
    private static final Set<BundleExecution> WATCHED =
            Collections.newSetFromMap(new IdentityHashMap<BundleExecution, Boolean>());

    private ClientReports() {}

    /** Route reports arriving from clients into this tally. */
    public static void install() {
        ClientCapabilities.addReportListener(new ClientCapabilities.ReportListener() {
            @Override
            public void onReport(EntityPlayerMP player, ClientActionReport report) {
                // A report is found only when this key equals the token its step was recorded
                // under in sent(). Any other key is silently ignored.
                reported(player.func_110124_au(),
                        ClientCapabilities.answerKey(report.getStep(), report.getRequestTick(), report.getToken()),
                        report.getResult(), report.getReason(), report.getFields());
            }
        });
    }

    /**
     * Record that {@code token}'s step was sent to {@code player}, and subscribe the run for cleanup.
     *
     * @param input the held input this step depended on, or null for a one-shot action
     * @param expectUuid the entity UUID a wait would expect the client to report, or null
     */
    public static synchronized void sent(BundleExecution execution, UUID player, String playerName,
            boolean forwarded, String token, String step, long requestTick,
            String input, String expectUuid) {
        // Subscribing before recording means this run's completion also clears what is added
        // below.
        watch(execution);
        LinkedHashMap<String, Step> steps = STEPS.get(player);
        if (steps == null) {
            steps = new LinkedHashMap<String, Step>();
            STEPS.put(player, steps);
        }
        // A reused token replaces its step. The insertion-ordered map keeps the token's original
        // place, so it is evicted as if it were that old.
        steps.put(token, new Step(execution, playerName, forwarded, step, requestTick, input, expectUuid));
        // This evicts oldest first. For example, the 65th step of a player drops the first one.
        // Later reports for an evicted step are ignored, and latestHold then returns null for it.
        while (steps.size() > MAX_STEPS) {
            steps.remove(steps.keySet().iterator().next());
        }
        if (input != null) {
            Map<BundleExecution, Map<String, String>> runs = HOLDS.get(player);
            if (runs == null) {
                runs = new IdentityHashMap<BundleExecution, Map<String, String>>();
                HOLDS.put(player, runs);
            }
            Map<String, String> latest = runs.get(execution);
            if (latest == null) {
                latest = new HashMap<String, String>();
                runs.put(execution, latest);
            }
            // Only the newest token per input per run is tracked; an older one for the same input
            // is overwritten.
            latest.put(input, token);
        }
    }

    /** The token of this run's newest step holding {@code input} on {@code player}, or null. */
    public static synchronized String latestHold(BundleExecution execution, UUID player, String input) {
        Map<BundleExecution, Map<String, String>> runs = HOLDS.get(player);
        Map<String, String> latest = (runs == null) ? null : runs.get(execution);
        String token = (latest == null) ? null : latest.get(input);
        // A token whose step is no longer recorded cannot be answered, so it counts as absent.
        return (token == null || step(player, token) == null) ? null : token;
    }

    /** The step a token names, or null when none was sent under it. */
    static synchronized Step step(UUID player, String token) {
        Map<String, Step> steps = STEPS.get(player);
        // A null token never matches a step.
        return (steps == null || token == null) ? null : steps.get(token);
    }

    /**
     * Record a client report against the step it answers; a report for no known step is ignored.
     *
     * <p>The first report is kept as {@link Step#first}, every report becomes {@link Step#last}, and
     * one that names a target becomes {@link Step#target}.
     */
    static synchronized void reported(UUID player, String token, String result,
            String reason, Map<String, String> fields) {
        Step step = step(player, token);
        if (step == null) {
            return;
        }
        Report report = new Report(result, reason, fields);
        // first is set only once; later reports never replace it.
        if (step.first == null) {
            step.first = report;
        }
        step.last = report;
        // Only a report with a non-empty target field replaces target. A later report without one
        // leaves the earlier target in place.
        if (report.field("target") != null) {
            step.target = report;
        }
    }

    /** Record that a picture was asked for, replacing any earlier picture with the same label. */
    public static synchronized void requestedPicture(BundleExecution execution, UUID player,
            String playerName, boolean ofAnother, String label, long requestTick) {
        watch(execution);
        Map<String, Picture> pictures = PICTURES.get(execution);
        if (pictures == null) {
            pictures = new HashMap<String, Picture>();
            PICTURES.put(execution, pictures);
        }
        // Once replaced, the older request can no longer be answered, because pictureReported
        // looks pictures up by label.
        pictures.put(label, new Picture(player, playerName, ofAnother, label, requestTick));
    }

    /** The newest picture asked for with this label in this run, or {@code null}. */
    public static synchronized Picture latestPicture(BundleExecution execution, String label) {
        Map<String, Picture> pictures = PICTURES.get(execution);
        return (pictures == null) ? null : pictures.get(label);
    }

    /**
     * Fill in a picture's outcome.
     *
     * <p>Matched by label, player and request tick. A picture that already has its answer is left
     * alone, so a repeated report cannot rewrite it.
     */
    public static synchronized void pictureReported(UUID player, String label, long requestTick,
            boolean saved, String file, long frameClientTick, String reason) {
        // A picture report names no run, so every run is scanned. Each run holding a picture with
        // this label, player and tick gets the outcome.
        for (Map<String, Picture> pictures : PICTURES.values()) {
            Picture picture = pictures.get(label);
            // saved == null marks an unanswered picture; after the first answer, later reports
            // skip it.
            if (picture != null && picture.player.equals(player)
                    && picture.requestTick == requestTick && picture.saved == null) {
                picture.saved = saved;
                picture.file = file;
                picture.frameClientTick = frameClientTick;
                picture.reason = (reason == null || reason.isEmpty()) ? null : reason;
            }
        }
    }

    /**
     * A player has signed out of this world.
     *
     * <p>Their steps and holds are dropped, and every picture of theirs still unanswered is marked as
     * left by the player.
     */
    public static synchronized void loggedOut(UUID player) {
        // Steps and holds of every run are dropped for this player. Pictures belong to runs, so
        // they are kept and marked instead.
        STEPS.remove(player);
        HOLDS.remove(player);
        for (Map<String, Picture> pictures : PICTURES.values()) {
            for (Picture picture : pictures.values()) {
                if (picture.player.equals(player) && picture.saved == null) {
                    picture.playerLeft = true;
                }
            }
        }
    }

    /** Drop everything a run sent, so a finished bundle can never answer a later action. */
    static synchronized void forget(BundleExecution execution) {
        // A later sent() for the same run would subscribe it again.
        WATCHED.remove(execution);
        PICTURES.remove(execution);
        for (Map<BundleExecution, Map<String, String>> runs : HOLDS.values()) {
            runs.remove(execution);
        }
        for (LinkedHashMap<String, Step> steps : STEPS.values()) {
            // The iterator's remove deletes while traversing without a concurrent-modification
            // failure.
            Iterator<Step> it = steps.values().iterator();
            while (it.hasNext()) {
                if (it.next().execution == execution) {
                    it.remove();
                }
            }
        }
    }

    /** Subscribe {@code execution} for cleanup the first time it sends a step here. */
    private static void watch(BundleExecution execution) {
        // add returns false when the run is already present, so the listener is registered once
        // per run. Callers already hold the class lock.
        if (WATCHED.add(execution)) {
            execution.addCompletionListener(new BundleExecution.CompletionListener() {
                @Override
                public void completed(BundleExecution ended, boolean discardedOnServerStop) {
                    // forget takes the class lock on whichever thread completes the run.
                    forget(ended);
                }
            });
        }
    }

    /** Tests only. */
    static synchronized void resetForTesting() {
        STEPS.clear();
        HOLDS.clear();
        PICTURES.clear();
        WATCHED.clear();
    }

    /** Triggers {@link #loggedOut} when a player signs out of this world. */
    public static final class LogoutListener {
        @SubscribeEvent
        public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
            if (event.player != null) {
                loggedOut(event.player.func_110124_au());
            }
        }
    }
}
