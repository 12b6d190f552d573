// Stand-in for Minecraft 1.12.2's ServerCommandManager: the server's command manager, with the few
// vanilla commands that the toolkit's jobs and bundles use, and the command listener that sends a
// command's feedback to its sender and logs it on the console.
package net.minecraft.command;

import net.minecraft.command.server.CommandGive;
import net.minecraft.command.server.CommandKill;
import net.minecraft.command.server.CommandSay;
import net.minecraft.command.server.CommandSetBlock;
import net.minecraft.command.server.CommandSummon;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.text.TextComponentTranslation;
import net.minecraft.util.text.TextFormatting;

public class ServerCommandManager extends CommandHandler implements ICommandListener {
    private final MinecraftServer server;

    public ServerCommandManager(MinecraftServer server) {
        this.server = server;
        func_71560_a(new CommandSay());
        func_71560_a(new CommandKill());
        func_71560_a(new CommandGive());
        func_71560_a(new CommandSetBlock());
        func_71560_a(new CommandSummon());
        CommandBase.func_71529_a(this);
    }

    @Override
    protected MinecraftServer func_184879_a() {
        return server;
    }

    @Override
    public void func_152372_a(ICommandSender sender, ICommand command, int flags, String translationKey, Object... args) {
        TextComponentTranslation message = new TextComponentTranslation(translationKey, args);
        if (sender.func_174792_t_()) {
            sender.func_145747_a(message);
        }
        if (sender != server) {
            TextComponentTranslation echo = new TextComponentTranslation("chat.type.admin", sender.func_70005_c_(), message);
            echo.func_150256_b().func_150238_a(TextFormatting.GRAY).func_150217_b(true);
            server.func_145747_a(echo);
        }
    }
}
