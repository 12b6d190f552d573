package com.veldemex.agenttesttoolkit.proxy;

/**
 * Logic that runs on both the physical client and the physical server.
 */
public class CommonProxy {

    /**
     * Applies client-side defaults; a no-op here.
     */
    public void applyClientDefaults() {}
}
