// Stand-in for Minecraft 1.12.2's SyntaxErrorException: only the members this mod calls.
package net.minecraft.command;

public class SyntaxErrorException extends CommandException {
    public SyntaxErrorException(String message, Object... objects) {
        super(message, objects);
    }
}
