// Stand-in for Minecraft 1.12.2's CommandResultStats: only the members this mod calls.
package net.minecraft.command;

public class CommandResultStats {
    public enum Type {
        SUCCESS_COUNT, AFFECTED_BLOCKS, AFFECTED_ENTITIES, AFFECTED_ITEMS, QUERY_RESULT
    }
}
