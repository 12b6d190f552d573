// Stand-in for Minecraft 1.12.2's /summon: spawns a mob of a registered type, or an item entity (from the data
// tag's Item), at the sender or at a loaded position (a mob's data tag is not taken).
package net.minecraft.command.server;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.WrongUsageException;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityList;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.JsonToNBT;
import net.minecraft.nbt.NBTException;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;

public class CommandSummon extends CommandBase {
    @Override
    public String func_71517_b() {
        return "summon";
    }

    @Override
    public int func_82362_a() {
        return 2;
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "commands.summon.usage";
    }

    @Override
    public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args) throws CommandException {
        if (args.length < 1 || args.length == 2 || args.length == 3) {
            throw new WrongUsageException("commands.summon.usage");
        }
        Vec3d base = sender.func_174791_d();
        double x = base.field_72450_a;
        double y = base.field_72448_b;
        double z = base.field_72449_c;
        if (args.length >= 4) {
            x = func_175770_a(x, args[1], true).func_179628_a();
            y = func_175770_a(y, args[2], false).func_179628_a();
            z = func_175770_a(z, args[3], true).func_179628_a();
        }
        World world = sender.func_130014_f_();
        if (!world.func_175667_e(new BlockPos(x, y, z))) {
            throw new CommandException("commands.summon.outOfWorld");
        }
        Entity entity = "item".equals(new ResourceLocation(args[0]).func_110623_a())
                ? item(world, sender, args.length > 4 ? func_180529_a(args, 4) : "{}")
                : EntityList.func_188429_b(new ResourceLocation(args[0]), world);
        if (entity == null) {
            throw new CommandException("commands.summon.failed");
        }
        entity.func_70012_b(x, y, z, 0F, 0F);
        world.func_72838_d(entity);
        func_152373_a(sender, this, "commands.summon.success");
    }

    /** An item entity holding the data tag's {@code Item} ({@code {Item:{id:"minecraft:apple",Count:3b}}}). */
    private static EntityItem item(World world, ICommandSender sender, String tag) throws CommandException {
        NBTTagCompound item;
        try {
            item = JsonToNBT.func_180713_a(tag).func_74775_l("Item");
        } catch (NBTException e) {
            throw new CommandException("commands.summon.tagError", e.getMessage());
        }
        int count = item.func_74764_b("Count") ? item.func_74762_e("Count") : 1;
        return new EntityItem(world, 0, 0, 0, new ItemStack(func_147179_f(sender, item.func_74779_i("id")), count,
                item.func_74762_e("Damage")));
    }
}
