/*
 * Lists the kinds of log record, in alphabetical order. Because the constant names appear in log
 * lines and are named by `await record`, renaming one changes that output and what `await record`
 * names.
 */
package com.veldemex.agenttesttoolkit.logging;

/**
 * The kind of a toolkit log record. The constant's name is what the log line shows and what
 * {@code await record <TYPE>} names.
 */
public enum EventType {
    ASSERT,
    ATTRIBUTE,
    ATTRIBUTE_MODIFIER,
    AWAIT,
    BAUBLES,
    BLOCK_FOUND,
    BLOCK_SEARCH,
    BUNDLE_END,
    BUNDLE_START,
    BUNDLE_STEP,
    CHECKPOINT,
    CLIENT_ACTION,
    CLIENT_HELLO,
    CLIENT_OPTION,
    CONFIG_SCREEN,
    ENVIRONMENT,
    ERROR,
    FIXTURE,
    HOVER,
    INBOX,
    ITEM_PICKUP,
    KEY_BINDING,
    LOGGING,
    MARK,
    MENU_STEP,
    NBT,
    OP,
    OPERATOR,
    OPERATOR_DEATH,
    POINTER,
    SAVE,
    SCENARIO,
    SCREENSHOT,
    SCREEN_BUTTON,
    SCREEN_INFO,
    SCREEN_SLOT,
    SESSION,
    TOLERATED,
    TYPE,
    WARNING,
    WORLD
}
