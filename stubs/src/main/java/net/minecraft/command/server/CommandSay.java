// Stand-in for Minecraft 1.12.2's /say: broadcasts "[sender] message" to every player and the console.
package net.minecraft.command.server;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.WrongUsageException;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.text.TextComponentString;

public class CommandSay extends CommandBase {
    @Override
    public String func_71517_b() {
        return "say";
    }

    @Override
    public int func_82362_a() {
        return 1;
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "commands.say.usage";
    }

    @Override
    public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args) throws CommandException {
        if (args.length == 0 || args[0].isEmpty()) {
            throw new WrongUsageException("commands.say.usage");
        }
        // Selectors in the text stay as typed here. Vanilla expands them and sends a
        // chat.type.announcement translation.
        server.func_184103_al().func_148539_a(
                new TextComponentString("[" + sender.func_70005_c_() + "] " + func_180529_a(args, 0)));
    }
}
