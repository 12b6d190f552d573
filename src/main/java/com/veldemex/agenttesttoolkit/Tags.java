package com.veldemex.agenttesttoolkit;

/**
 * Project metadata constants shared by the rest of the mod.
 */
public class Tags {
    /** Mod identifier. */
    public static final String MOD_ID = "agenttesttoolkit";

    /** Human-readable mod name. */
    public static final String MOD_NAME = "Agent Test Toolkit";

    /** Mod version string. */
    public static final String VERSION = "1.11.0";

    /**
     * Private constructor: the class holds only constants and cannot be instantiated from outside.
     */
    private Tags() {}
}
