// Stand-in for Minecraft 1.12.2's /summon: spawns a mob of a registered type, or an item entity (from the data
// tag's Item), at the sender or at a loaded position (of a mob's data tag only CustomName and Attributes' Modifiers
// are taken).
package net.minecraft.command.server;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.WrongUsageException;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityList;
import net.minecraft.entity.EntityLiving;
import net.minecraft.entity.ai.attributes.AttributeModifier;
import net.minecraft.entity.ai.attributes.IAttributeInstance;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.JsonToNBT;
import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTException;
import net.minecraft.nbt.NBTPrimitive;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;

import java.util.UUID;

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
        // Two or three arguments throw here. Vanilla ignores them and summons at the sender.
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
        String data = args.length > 4 ? func_180529_a(args, 4) : "{}";
        Entity entity = "item".equals(new ResourceLocation(args[0]).func_110623_a())
                ? item(world, sender, data)
                : EntityList.func_188429_b(new ResourceLocation(args[0]), world);
        if (entity == null) {
            throw new CommandException("commands.summon.failed");
        }
        // No onInitialSpawn runs here. Vanilla calls it on a mob summoned without a data tag,
        // which gives the mob its spawn equipment and random traits.
        if (entity instanceof EntityLiving) {
            mob((EntityLiving) entity, tag(data));
        }
        entity.func_70012_b(x, y, z, 0F, 0F);
        world.func_72838_d(entity);
        func_152373_a(sender, this, "commands.summon.success");
    }

    /** A mob's CustomName, and the Modifiers of its Attributes ({Name:"generic.maxHealth",Modifiers:[{Name:"boost",
     *  Amount:4.0d,Operation:0,UUIDMost:1L,UUIDLeast:2L}]}). */
    private static void mob(EntityLiving mob, NBTTagCompound tag) {
        if (tag.func_74764_b("CustomName")) {
            mob.func_96094_a(tag.func_74779_i("CustomName"));
        }
        NBTTagList attributes = tag.func_150295_c("Attributes", 10);
        for (int i = 0; i < attributes.func_74745_c(); i++) {
            IAttributeInstance attribute = mob.func_110140_aT().func_111152_a(attributes.func_150305_b(i).func_74779_i("Name"));
            NBTTagList modifiers = attributes.func_150305_b(i).func_150295_c("Modifiers", 10);
            for (int j = 0; attribute != null && j < modifiers.func_74745_c(); j++) {
                NBTTagCompound modifier = modifiers.func_150305_b(j);
                NBTBase amount = modifier.func_74781_a("Amount");
                attribute.func_111121_a(new AttributeModifier(new UUID(modifier.func_74763_f("UUIDMost"),
                        modifier.func_74763_f("UUIDLeast")), modifier.func_74779_i("Name"),
                        amount instanceof NBTPrimitive ? ((NBTPrimitive) amount).func_150286_g() : 0D,
                        modifier.func_74762_e("Operation")));
            }
        }
    }

    private static NBTTagCompound tag(String data) throws CommandException {
        try {
            return JsonToNBT.func_180713_a(data);
        } catch (NBTException e) {
            throw new CommandException("commands.summon.tagError", e.getMessage());
        }
    }

    /** An item entity holding the data tag's {@code Item} ({@code {Item:{id:"minecraft:apple",Count:3b}}}). */
    private static EntityItem item(World world, ICommandSender sender, String data) throws CommandException {
        NBTTagCompound item = tag(data).func_74775_l("Item");
        int count = item.func_74764_b("Count") ? item.func_74762_e("Count") : 1;
        return new EntityItem(world, 0, 0, 0, new ItemStack(func_147179_f(sender, item.func_74779_i("id")), count,
                item.func_74762_e("Damage")));
    }
}
