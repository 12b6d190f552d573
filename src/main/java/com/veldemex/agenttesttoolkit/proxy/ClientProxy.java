package com.veldemex.agenttesttoolkit.proxy;

/**
 * Logic that runs only on the physical client: builds the client's objects once and joins them to
 * the event bus and the network channel.
 */
public class ClientProxy extends CommonProxy {

    @Override
    public void applyClientDefaults() {
    }
}
