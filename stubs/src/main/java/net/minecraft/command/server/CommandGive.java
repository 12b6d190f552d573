// Stand-in for Minecraft 1.12.2's /give: puts a number of an item (with a damage value) into a player's
// inventory; what does not fit lands at the player's feet (the data tag is not taken).
package net.minecraft.command.server;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.WrongUsageException;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;

public class CommandGive extends CommandBase {
    @Override
    public String func_71517_b() {
        return "give";
    }

    @Override
    public int func_82362_a() {
        return 2;
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "commands.give.usage";
    }

    @Override
    public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args) throws CommandException {
        if (args.length < 2) {
            throw new WrongUsageException("commands.give.usage");
        }
        EntityPlayerMP player = func_184888_a(server, sender, args[0]);
        Item item = func_147179_f(sender, args[1]);
        int count = args.length >= 3 ? func_175764_a(args[2], 1, item.func_77639_j() * 36) : 1;
        int meta = args.length >= 4 ? func_175755_a(args[3]) : 0;
        ItemStack stack = new ItemStack(item, count, meta);
        // No AFFECTED_ITEMS stat is set and no pickup sound plays here, unlike vanilla /give.
        if (!player.field_71071_by.func_70441_a(stack)) {
            player.func_71019_a(stack, false);
        }
        func_152373_a(sender, this, "commands.give.success", new ItemStack(item, count, meta), count,
                player.func_70005_c_());
    }
}
