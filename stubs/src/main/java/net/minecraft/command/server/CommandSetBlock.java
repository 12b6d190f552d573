// Stand-in for Minecraft 1.12.2's /setblock: places a block, in its default state, a metadata or a
// property=value state, at a loaded position (the replace mode and data tag are not taken).
package net.minecraft.command.server;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.WrongUsageException;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public class CommandSetBlock extends CommandBase {
    @Override
    public String func_71517_b() {
        return "setblock";
    }

    @Override
    public int func_82362_a() {
        return 2;
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "commands.setblock.usage";
    }

    @Override
    public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args) throws CommandException {
        if (args.length < 4) {
            throw new WrongUsageException("commands.setblock.usage");
        }
        BlockPos pos = func_175757_a(sender, args, 0, false);
        Block block = Block.func_149684_b(args[3]);
        if (block == null) {
            // Here a plain CommandException is thrown for this key. Vanilla's block lookup throws
            // a NumberInvalidException for it.
            throw new CommandException("commands.give.block.notFound", args[3]);
        }
        IBlockState state = block.func_176223_P();
        if (args.length > 4) {
            state = args[4].contains("=") ? withState(block, args[4]) : block.func_176203_a(func_175764_a(args[4], 0, 15));
        }
        World world = sender.func_130014_f_();
        if (!world.func_175667_e(pos)) {
            throw new CommandException("commands.setblock.outOfWorld");
        }
        // The result of the set is ignored, so an unchanged block still reports success. Vanilla
        // throws commands.setblock.noChange when the set fails.
        world.func_180501_a(pos, state, 2);
        func_152373_a(sender, this, "commands.setblock.success");
    }

    private static IBlockState withState(Block block, String text) throws CommandException {
        IBlockState state = block.func_176223_P();
        for (String pair : text.split(",")) {
            String[] parts = pair.split("=", 2);
            IProperty<?> property = block.func_176194_O().func_185920_a(parts[0]);
            IBlockState changed = property == null || parts.length < 2 ? null : with(state, property, parts[1]);
            if (changed == null) {
                throw new CommandException("commands.generic.blockstate.invalid", text, Block.field_149771_c.func_177774_c(block));
            }
            state = changed;
        }
        return state;
    }

    private static <T extends Comparable<T>> IBlockState with(IBlockState state, IProperty<T> property, String name) {
        for (T value : property.func_177700_c()) {
            if (property.func_177702_a(value).equals(name)) {
                return state.func_177226_a(property, value);
            }
        }
        return null;
    }
}
