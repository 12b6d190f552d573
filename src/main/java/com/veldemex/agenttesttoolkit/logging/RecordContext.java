/*
 * Captures where and when a record was made and copies those facts onto a LogRecord. The snapshot
 * methods build an immutable Snapshot, using -1 or null for parts that are unknown. stamp then
 * adds only the known parts, so one snapshot can be taken once and used to stamp several records.
 * A null world, a null sender and a null snapshot all fall back to NONE, which stamps nothing.
 */
package com.veldemex.agenttesttoolkit.logging;

import net.minecraft.command.ICommandSender;
import net.minecraft.world.World;

/**
 * Where and when a record was made: the world tick, the dimension and the sender's name, taken
 * once as a {@link Snapshot} and stamped onto records as {@code worldTick}, {@code dimension} and
 * {@code sender}.
 */
public final class RecordContext {

    private RecordContext() {
    }

    /** An immutable context; parts that were unknown are left off the records it stamps. */
    public static final class Snapshot {

        /** Nothing known: stamps nothing. */
        public static final Snapshot NONE = new Snapshot(-1L, null, null);

        /** -1 when unknown. */
        private final long worldTick;
        /**
         * Null when dimensionOf found field_73011_w null or the sender had no world; stamp then
         * writes no dimension field.
         */
        private final Integer dimension;
        /**
         * Only sender snapshots carry a name; a world snapshot always leaves it null.
         */
        private final String sender;

        private Snapshot(long worldTick, Integer dimension, String sender) {
            this.worldTick = worldTick;
            this.dimension = dimension;
            this.sender = sender;
        }
    }

    /** The world's tick and dimension; {@link Snapshot#NONE} for a null world. */
    public static Snapshot snapshot(World world) {
        if (world == null) {
            return Snapshot.NONE;
        }
        // A world snapshot has no sender name, so stamp writes at most worldTick and dimension
        // from it.
        return new Snapshot(world.func_82737_E(), dimensionOf(world), null);
    }

    /** The sender's world tick and dimension and its name; {@link Snapshot#NONE} for null. */
    public static Snapshot snapshot(ICommandSender sender) {
        if (sender == null) {
            return Snapshot.NONE;
        }
        World world = sender.func_130014_f_();
        // A sender without a world still yields a snapshot: worldTick(World) gives -1 and there is
        // no dimension, but the name is kept, so stamp writes only sender.
        return new Snapshot(worldTick(world), world == null ? null : dimensionOf(world), sender.func_70005_c_());
    }

    /** Adds the snapshot's known parts to {@code record} and returns it. */
    public static LogRecord stamp(LogRecord record, Snapshot context) {
        // A null snapshot is treated as NONE, so only the record itself must be non-null.
        Snapshot known = context == null ? Snapshot.NONE : context;
        // Tick 0 counts as known; only negative ticks, such as NONE's -1, are left off.
        if (known.worldTick >= 0) {
            record.add("worldTick", known.worldTick);
        }
        if (known.dimension != null) {
            record.add("dimension", known.dimension.intValue());
        }
        if (known.sender != null) {
            record.add("sender", known.sender);
        }
        return record;
    }

    /** {@code stamp(record, snapshot(sender))}. */
    public static LogRecord stamp(LogRecord record, ICommandSender sender) {
        return stamp(record, snapshot(sender));
    }

    /** @return the world's total tick count, or -1 for a null world */
    public static long worldTick(World world) {
        return world == null ? -1L : world.func_82737_E();
    }

    /** @return the tick of the sender's world, or -1 when it has none */
    public static long worldTick(ICommandSender sender) {
        return sender == null ? -1L : worldTick(sender.func_130014_f_());
    }

    private static Integer dimensionOf(World world) {
        // When field_73011_w is null the dimension is reported as unknown instead of being read
        // from it.
        return world.field_73011_w == null ? null : Integer.valueOf(world.field_73011_w.getDimension());
    }
}
