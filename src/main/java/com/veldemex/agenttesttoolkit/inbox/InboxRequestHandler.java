package com.veldemex.agenttesttoolkit.inbox;

import com.veldemex.agenttesttoolkit.logging.RecordContext;

import net.minecraft.server.MinecraftServer;

/** Runs one accepted inbox request and answers it; {@code command.InboxDispatch} in the game. */
public interface InboxRequestHandler {

    /**
     * Handles {@code request} on the server thread. The handler writes the request's answer,
     * now or later.
     *
     * @param pollContext the record context of the poll that claimed the request
     */
    void handle(MinecraftServer server, InboxRequest request, RecordContext.Snapshot pollContext);
}
