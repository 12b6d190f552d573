package com.veldemex.agenttesttoolkit.wait;

import com.veldemex.agenttesttoolkit.logging.ToolkitLog;
import com.veldemex.agenttesttoolkit.net.TeleportPending;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.command.CommandException;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.common.FMLCommonHandler;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;

/**
 * Holds client steps back while a teleport is pending for their player.
 *
 * <ul>
 *   <li>while a teleport is pending, a turning step waits;</li>
 *   <li>once the teleport settles, a short settle window passes before it is sent;</li>
 *   <li>steps behind a held one wait too, so the order an agent wrote is the order they are sent in.</li>
 * </ul>
 *
 * <p>A hold is bounded. When it runs out the step FAILS and says a teleport was still pending.
 */
public final class DeferredSends {

    /** How long a step may be held waiting for a teleport to finish. */
    public static final int MAX_HOLD_TICKS = 40;
    /**
     * Consecutive ticks a turning step must see without a pending teleport before it is sent.
     */
    public static final int SETTLE_TICKS = 2;
    /** The most held steps released for one player in one tick. */
    public static final int MAX_SENT_PER_TICK = 16;
    /** Failure key when a held step never found a settled teleport. */
    public static final String KEY_TELEPORT_PENDING = "devtool.client.teleportPending";
    /** Detail reason when a held step never found a settled teleport. */
    public static final String REASON_TELEPORT_PENDING = "teleportPending";

    /**
     * Where one held step stands: waiting, sent, failed, or dropped.
     *
     * <p>{@link #DROPPED} means the step was abandoned without a verdict, because its player left or
     * it was cancelled.
     */
    public enum State { HELD, SENT, FAILED, DROPPED }

    enum Action { HOLD, SEND, FAIL }

    /** One step under holding, with the state it will leave in and a reason saying why. */
    public static final class Held {
        private final UUID player;
        private final boolean turn;
        private final Send send;
        private State state = State.HELD;
        private int heldTicks;
        private int clearTicks;
        private String key;
        private String detail;

        Held(UUID player, boolean turn, Send send) {
            this.player = player;
            this.turn = turn;
            this.send = send;
        }

        /** Where this step stands - {@link State#HELD} until it resolves one way or the other. */
        public State getState() {
            return state;
        }

        public int getHeldTicks() {
            return heldTicks;
        }

        /** The failure key when {@link #getState()} is {@link State#FAILED}, else null. */
        public String getKey() {
            return key;
        }

        public String getDetail() {
            return detail;
        }
    }

    /** Whether {@code player} has steps held and waiting to be sent. */
    public static synchronized boolean isHolding(UUID player) {
        // This is a linear scan, so it costs more the more steps are held.
        for (Held held : HELD) {
            if (held.player.equals(player)) {
                return true;
            }
        }
        return false;
    }

    /** Drop a step that is still waiting; its state becomes {@link State#DROPPED}. */
    public static synchronized void cancel(Held held) {
        // remove is false for a step already sent, failed or dropped, so a settled state is never
        // overwritten.
        if (held != null && HELD.remove(held)) {
            held.state = State.DROPPED;
        }
    }

    /**
     * What to do with a held step this tick.
     *
	 * @param held whether an earlier step of the same player is still held
	 * @param failedAbove whether an earlier step of the same player failed this tick
     */
    static Action decide(boolean turn, TeleportPending.State teleport, int heldTicks, int clearTicks,
		boolean held, boolean failedAbove) {
		// A step behind one that failed fails at once instead of sitting out its own bound.
		if (failedAbove) {
			return Action.FAIL;
		}
        // An earlier step still held blocks this one, to keep order, but the block is still
        // bounded by MAX_HOLD_TICKS.
        if (held) {
            return heldTicks >= MAX_HOLD_TICKS ? Action.FAIL : Action.HOLD;
        }
        // Non-turning steps, and turning ones whose teleport state is UNKNOWN, go at once.
        if (turn && teleport != TeleportPending.State.UNKNOWN) {
            if (teleport == TeleportPending.State.PENDING) {
                return heldTicks >= MAX_HOLD_TICKS ? Action.FAIL : Action.HOLD;
            }
            // Wait out the settle window, but never past the hold limit.
            return clearTicks < SETTLE_TICKS && heldTicks < MAX_HOLD_TICKS ? Action.HOLD : Action.SEND;
        }
        return Action.SEND;
    }

    /** The steps currently held, in arrival order. */
    private static final List<Held> HELD = new ArrayList<Held>();

    /**
     * Test-only: clear all held steps between tests so one test cannot leak a held step into the next.
     */
    static synchronized void resetForTesting() {
        HELD.clear();
    }

    private DeferredSends() {}

    /**
     * Queue one step behind any held step.
     *
     * @param turn whether this movement turns the body
     * @param send releases the step, and is told when it fails or is dropped
     */
    public static synchronized Held hold(UUID player, boolean turn, Send send) {
        Held held = new Held(player, turn, send);
        // Appended last; HELD order is the per-player send order.
        HELD.add(held);
        return held;
    }

    /**
     * Advance every held step one tick and release what is now decidable.
     */
    public static void tick(Probe probe) {
        // Callbacks are collected here and run after the lock is released. A Send that calls
        // hold() or cancel() would otherwise change HELD while it is being iterated.
        List<Held> releasing = new ArrayList<Held>();
        List<Held> gone = new ArrayList<Held>();
        synchronized (DeferredSends.class) {
            // Once one step of a player stays, every later step of that player is held too, so steps
            // never overtake one another.
            Set<UUID> held = new HashSet<UUID>();
            Set<UUID> deadFor = new HashSet<UUID>();
            Map<UUID, Integer> releasedFor = new HashMap<UUID, Integer>();
            Set<UUID> saturated = new HashSet<UUID>();
            Iterator<Held> it = HELD.iterator();
            while (it.hasNext()) {
                Held step = it.next();
                // Offline is checked before any counting, so a gone player's step is dropped
                // without ticking.
                if (!probe.online(step.player)) {
                    // The player is gone: drop the step and tell its sender below, outside the lock.
                    it.remove();
                    step.state = State.DROPPED;
                    gone.add(step);
                    continue;
                }
                // heldTicks includes this tick, so a step's first sweep sees 1.
                step.heldTicks++;
                TeleportPending.State teleport = step.turn
                        ? probe.teleport(step.player) : null;
                if (step.turn) {
                    // Any pending tick resets clearTicks, so the settle window restarts if the
                    // teleport becomes pending again.
                    step.clearTicks = teleport == TeleportPending.State.PENDING
                            ? 0 : step.clearTicks + 1;
                }
                // At most MAX_SENT_PER_TICK steps per player per tick; past the cap, the rest of that
                // player's steps are held until the next tick.
                Action action = saturated.contains(step.player) ? Action.HOLD
                        : decide(step.turn, teleport, step.heldTicks, step.clearTicks,
                                held.contains(step.player), deadFor.contains(step.player));
                Integer sentSoFar = releasedFor.get(step.player);
                // For example, a player's 17th sendable step in one tick is held, and so is every
                // step after it.
                if (action == Action.SEND && sentSoFar != null
                        && sentSoFar.intValue() >= MAX_SENT_PER_TICK) {
                    action = Action.HOLD;
                    saturated.add(step.player);
                } else if (action == Action.SEND) {
                    releasedFor.put(step.player, sentSoFar == null ? 1 : sentSoFar.intValue() + 1);
                }
                if (action == Action.HOLD) {
                    // Marking the player held makes every later step of theirs hold too.
                    held.add(step.player);
                    continue;
                }
                it.remove();
                if (action == Action.FAIL) {
                    // Every later step of this player then fails this tick.
                    deadFor.add(step.player);
                    step.state = State.FAILED;
                    step.key = KEY_TELEPORT_PENDING;
                    step.detail = "heldForTeleport=" + step.heldTicks;
                }
                // Failed steps also go here so notSent runs outside the lock.
                releasing.add(step);
            }
        }
        for (Held step : gone) {
            step.send.dropped();
        }
        // Release outside the lock.
        for (Held step : releasing) {
            if (step.state == State.FAILED) {
                step.send.notSent(step);
                continue;
            }
            try {
                step.send.send(step.heldTicks);
                // SENT is set only after send returns without throwing.
                step.state = State.SENT;
            } catch (CommandException refused) {
                // The exception message becomes the failure key and its arguments the detail.
                fail(step, refused.getMessage(), arguments(refused));
            } catch (RuntimeException broken) {
                // Released from a tick, not a command, so there is no caller to unwind to: contain
                // the failure to this one step.
                ToolkitLog.error("A held client step could not be sent", broken.toString());
                fail(step, "devtool.client.actionFailed", broken.toString());
            }
        }
    }

    private static void fail(Held step, String key, String detail) {
        step.state = State.FAILED;
        step.key = key;
        step.detail = detail;
        step.send.notSent(step);
    }

    private static String arguments(CommandException refused) {
        Object[] objects = refused.func_74844_a();
        if (objects == null || objects.length == 0) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        for (Object object : objects) {
            // Arguments are joined by single spaces, e.g. ["a", 3] gives "a 3"; no arguments give
            // null.
            out.append(out.length() == 0 ? "" : " ").append(object);
        }
        return out.toString();
    }

    /**
     * A player left while steps were held for them: nothing will be sent.
     *
     * <p>Each step's {@link Send#dropped()} runs with the lock released.
     */
    public static void loggedOut(UUID player) {
        List<Held> gone = new ArrayList<Held>();
        synchronized (DeferredSends.class) {
            Iterator<Held> it = HELD.iterator();
            while (it.hasNext()) {
                Held step = it.next();
                if (step.player.equals(player)) {
                    it.remove();
                    step.state = State.DROPPED;
                    gone.add(step);
                }
            }
        }
        for (Held step : gone) {
            step.send.dropped();
        }
    }

    /** Runs every tick; cheap when nothing is held. */
    public static void tickGame() {
        boolean any;
        synchronized (DeferredSends.class) {
            // A step added after this check waits for the next tick.
            any = !HELD.isEmpty();
        }
        if (any) {
            tick(GAME);
        }
    }

    private static final Probe GAME = new Probe() {
        @Override
        public boolean online(UUID player) {
            return current(player) != null;
        }

        @Override
        public TeleportPending.State teleport(UUID player) {
            return TeleportPending.of(current(player));
        }

        private EntityPlayerMP current(UUID player) {
            MinecraftServer server = FMLCommonHandler.instance().getMinecraftServerInstance();
            // With no server or player list, every player reads as offline, so held steps are
            // dropped.
            return (server == null || server.func_184103_al() == null)
                    ? null : server.func_184103_al().func_177451_a(player);
        }
    };

    /** Logging out must not strand a step waiting to be sent to nobody. */
    public static final class LogoutListener {
        @SubscribeEvent
        public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
            if (event.player != null && event.player.field_70170_p != null
                    && !event.player.field_70170_p.field_72995_K) {
                loggedOut(event.player.func_110124_au());
            }
        }
    }

    /** What the sweep asks of the rest of the system. */
    public interface Probe {
        boolean online(UUID player);

        TeleportPending.State teleport(UUID player);
    }

    /** What happens to one held step. */
    public interface Send {
        void send(int heldTicks) throws CommandException;

        /**
         * @param held the step that was not sent - its {@link Held#getState()} is already
         *     {@link State#FAILED}.
         */
        void notSent(Held held);

        /**
         * The step is being abandoned without ever being sent, because its player is gone. There is
         * no verdict to deliver.
         */
        void dropped();
    }
}
