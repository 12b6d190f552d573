// Stand-in for Minecraft 1.12.2's /kill: kills the sender or the entities a selector or name gives.
package net.minecraft.command.server;

import java.util.Collections;
import java.util.List;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.EntitySelector;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.Entity;
import net.minecraft.server.MinecraftServer;

public class CommandKill extends CommandBase {
    @Override
    public String func_71517_b() {
        return "kill";
    }

    @Override
    public int func_82362_a() {
        return 2;
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "commands.kill.usage";
    }

    @Override
    public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args) throws CommandException {
        List<Entity> targets;
        if (args.length == 0) {
            // With no argument, any entity sender dies here. Vanilla requires a player sender and
            // throws PlayerNotFoundException otherwise.
            Entity self = sender.func_174793_f();
            if (self == null) {
                throw new CommandException("commands.kill.usage");
            }
            targets = Collections.singletonList(self);
        } else if (EntitySelector.func_82378_b(args[0])) {
            targets = EntitySelector.func_179656_b(sender, args[0], Entity.class);
        } else {
            targets = Collections.singletonList(func_184885_b(server, sender, args[0]));
        }
        if (targets.isEmpty()) {
            throw new CommandException("commands.generic.selector.notFound", args[0]);
        }
        for (Entity target : targets) {
            target.func_174812_G();
            func_152373_a(sender, this, "commands.kill.successful", target.func_70005_c_());
        }
    }
}
