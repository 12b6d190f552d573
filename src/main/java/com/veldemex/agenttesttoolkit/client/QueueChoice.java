package com.veldemex.agenttesttoolkit.client;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;

/**
 * The route for adding input to an input event queue.
 *
 * <p>The LWJGL 2 backend is tried first; the Cleanroom backend is tried only after the LWJGL 2
 * lookup fails.  The resolved target is kept once the device exists, and any failure is latched in
 * a {@link RouteState}: a failed lookup or a failure while adding disables the route.
 *
 * <p>{@link #reserve(ByteBuffer, int)} checks the space it needs instead of assuming it; when there
 * is no room the event is refused and the failure named.
 */
final class QueueChoice<T> {

    /** The facade's liveness check, in this class's terms. */
    interface Device {
        boolean isCreated();
    }

    /** One backend's find block, as a deferred action. */
    interface Finder<T> {
        T find() throws ReflectiveOperationException;
    }

    /** One add to the queue found, as a deferred action. */
    interface Adder<T> {
        void add(T queue);
    }

    /** Reserves {@code bytes} at the buffer's limit, compacting first when needed; throws when full. */
    static int reserve(ByteBuffer buffer, int bytes) {
        // When the event would pass capacity, compact moves the unread bytes between position and
        // limit to the front, and flip makes them the whole readable range again. For example,
        // with capacity 16, position 10, limit 14 and 4 bytes needed: after compact and flip,
        // position is 0 and limit is 4, so base becomes 4.
        if (buffer.limit() + bytes > buffer.capacity()) {
            buffer.compact();
            buffer.flip();
        }
        final int base = buffer.limit();
        // Even after compacting, unread events fill the buffer, so the event is refused rather
        // than written over them.
        if (base + bytes > buffer.capacity()) {
            throw new IllegalStateException("queueFull");
        }
        // The new event's bytes start at the returned base and end at the new limit.
        buffer.limit(base + bytes);
        return base;
    }

    /** Reads a static {@link ByteBuffer} field, throwing when it is not one. */
    static ByteBuffer readBuffer(Field field) {
        final Object value;
        try {
            value = field.get(null);
        } catch (final IllegalAccessException e) {
            // Only the exception's simple name becomes the message, so it reads like the other
            // failure names.
            throw new IllegalStateException(e.getClass().getSimpleName(), e);
        }
        if (value instanceof ByteBuffer) return (ByteBuffer) value;
        throw new IllegalStateException("readBuffer");
    }

    private final Device device;
    private final Finder<T> lwjgl2;
    private final Finder<T> cleanroom;
    private final RouteState state = new RouteState();
    /** Whether {@link #find(Finder, Finder, RouteState)} has run and {@link #backend} is cached. */
    private boolean resolved;
    private T backend;

    QueueChoice(final Device device, final Finder<T> lwjgl2, final Finder<T> cleanroom) {
        this.device = device;
        this.lwjgl2 = lwjgl2;
        this.cleanroom = cleanroom;
    }

    /** The backend, or {@code null} when refused.  Not cached while the device is down. */
    synchronized T get() {
        // While the device is not created, nothing is latched, so a later call tries again.
        if (!this.resolved) {
            if (!this.device.isCreated()) return null;
            // This is set before the lookup, so a failing lookup is never repeated.
            this.resolved = true;
            this.backend = find(this.lwjgl2, this.cleanroom, this.state);
        }
        // A failure latched by the lookup or by a later add hides the backend for good.
        return this.state.isFailed() ? null : this.backend;
    }

    /** Resolve and expose the state. */
    synchronized RouteState state() {
        this.get();
        return this.state;
    }

    /** Use-time validation failure. */
    synchronized void failed(final RuntimeException failure) {
        // RouteState keeps only the first failure, so later failures do not replace its name.
        this.state.fail(failure.getClass().getSimpleName());
    }

    /** Resolve once, then use the same put. */
    boolean add(final Adder<T> adder) {
        // Only resolution and failure latching hold this object's lock; the adder runs outside it.
        final T queue = this.get();
        if (queue == null) return false;
        try {
            adder.add(queue);
            return true;
        } catch (final RuntimeException failure) {
            // After one runtime failure the route stays failed, and every later add returns false.
            this.failed(failure);
            return false;
        }
    }

    /**
     * Prefer LWJGL 2. Use Cleanroom only after LWJGL 2 throws a resolution failure; when both fail,
     * the state is failed with both failure names.
     */
    static <T> T find(final Finder<T> lwjgl2, final Finder<T> cleanroom, final RouteState state) {
        try {
            return lwjgl2.find();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError notLwjgl2) {
            final String lwjgl2Failure = notLwjgl2.getClass().getSimpleName();
            try {
                return cleanroom.find();
            } catch (ReflectiveOperationException | RuntimeException | LinkageError notCleanroom) {
                // Both simple names are joined, as in
                // "NoSuchFieldException,ClassNotFoundException", and get then returns null.
                state.fail(lwjgl2Failure + "," + notCleanroom.getClass().getSimpleName());
                return null;
            }
        }
    }

}
