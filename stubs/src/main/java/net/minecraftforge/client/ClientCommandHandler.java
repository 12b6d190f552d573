// Stand-in for Forge 1.12.2's ClientCommandHandler: the client-side commands; the stand-in registers none,
// so no completion of them is ever offered.
package net.minecraftforge.client;

public class ClientCommandHandler {
    public static final ClientCommandHandler instance = new ClientCommandHandler();

    /** The last completions of client commands, or null when none ran. */
    public String[] latestAutoComplete;
}
