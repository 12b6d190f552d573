package com.veldemex.agenttesttoolkit.net;

import com.veldemex.agenttesttoolkit.logging.ToolkitLog;

import java.lang.reflect.Field;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraftforge.fml.common.ObfuscationReflectionHelper;

/*
 * Reads whether the player connection has a teleport the client has not
 * answered yet, so action turns can wait one out.
 *
 * The state lives in a private field of NetHandlerPlayServer, read through a
 * lazily resolved reflection Field. A missing or unreadable field degrades to
 * UNKNOWN rather than failing on every call; the field is only looked up once.
 */
public final class TeleportPending {
    /**
     * UNKNOWN covers a missing player or connection and a field that cannot be found or read.
     * Callers must not read it as NONE.
     */
    public enum State {
        NONE,
        PENDING,
        UNKNOWN
    }

    private static final String TARGET_POS = "field_184362_y";

    /**
     * Both are volatile so every thread sees the lookup result. Two threads may both resolve the
     * field; they store the same one.
     */
    private static volatile Field targetPos;
    private static volatile boolean unreadable;

    private TeleportPending() { }

    public static State of(EntityPlayerMP player) {
        NetHandlerPlayServer connection = player == null ? null : player.field_71135_a;
        Field field = connection == null ? null : field();
        if (field == null) {
            return State.UNKNOWN;
        }

        try {
            // Any non-null value counts as pending; the value itself is not looked at.
            return field.get(connection) != null ? State.PENDING : State.NONE;
        } catch (IllegalAccessException | RuntimeException ignored) {
            return State.UNKNOWN;
        }
    }

    private static Field field() {
        Field resolved = targetPos;
        if (resolved == null && !unreadable) {
            try {
                resolved = ObfuscationReflectionHelper.findField(NetHandlerPlayServer.class, TARGET_POS);
                targetPos = resolved;
            } catch (RuntimeException e) {
                // Set on failure so the lookup and the log line happen once, not on every turn.
                unreadable = true;
                ToolkitLog.error(
                        "The pending teleport cannot be read; turns are sent without waiting for it",
                        e.toString());
            }
        }
        return resolved;
    }
}
