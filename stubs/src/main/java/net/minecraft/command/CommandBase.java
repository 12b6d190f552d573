// Stand-in for Minecraft 1.12.2's CommandBase: only the members this mod calls.
package net.minecraft.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;

public abstract class CommandBase implements ICommand {
    /** commandListener: read by the mod through reflection. */
    private static ICommandListener field_71533_a;

    /** getRequiredPermissionLevel */
    public int func_82362_a() {
        return 4;
    }

    @Override
    public List<String> func_71514_a() {
        return Collections.emptyList();
    }

    @Override
    public boolean func_184882_a(MinecraftServer server, ICommandSender sender) {
        return sender.func_70003_b(func_82362_a(), func_71517_b());
    }

    @Override
    public List<String> func_184883_a(MinecraftServer server, ICommandSender sender, String[] args, BlockPos targetPos) {
        return Collections.emptyList();
    }

    @Override
    public boolean func_82358_a(String[] args, int index) {
        return false;
    }

    @Override
    public int compareTo(ICommand other) {
        return func_71517_b().compareTo(other.func_71517_b());
    }

    /** setCommandListener */
    public static void func_71529_a(ICommandListener listener) {
        field_71533_a = listener;
    }

    /** notifyCommandListener */
    public static void func_152373_a(ICommandSender sender, ICommand command, String key, Object... args) {
        if (field_71533_a != null) {
            field_71533_a.func_152372_a(sender, command, 0, key, args);
        }
    }

    /** parseInt */
    public static int func_175755_a(String input) throws NumberInvalidException {
        try {
            return Integer.parseInt(input);
        } catch (NumberFormatException e) {
            throw new NumberInvalidException("commands.generic.num.invalid", input);
        }
    }

    /** parseInt with a minimum */
    public static int func_180528_a(String input, int min) throws NumberInvalidException {
        return func_175764_a(input, min, Integer.MAX_VALUE);
    }

    /** parseInt with bounds */
    public static int func_175764_a(String input, int min, int max) throws NumberInvalidException {
        int value = func_175755_a(input);
        if (value < min) {
            throw new NumberInvalidException("commands.generic.num.tooSmall", value, min);
        }
        if (value > max) {
            throw new NumberInvalidException("commands.generic.num.tooBig", value, max);
        }
        return value;
    }

    /** parseLong with bounds */
    public static long func_175760_a(String input, long min, long max) throws NumberInvalidException {
        long value;
        try {
            value = Long.parseLong(input);
        } catch (NumberFormatException e) {
            throw new NumberInvalidException("commands.generic.num.invalid", input);
        }
        if (value < min) {
            throw new NumberInvalidException("commands.generic.num.tooSmall", value, min);
        }
        if (value > max) {
            throw new NumberInvalidException("commands.generic.num.tooBig", value, max);
        }
        return value;
    }

    /** parseDouble */
    public static double func_175765_c(String input) throws NumberInvalidException {
        try {
            double value = Double.parseDouble(input);
            if (Double.isNaN(value) || Double.isInfinite(value)) {
                throw new NumberInvalidException("commands.generic.num.invalid", input);
            }
            return value;
        } catch (NumberFormatException e) {
            throw new NumberInvalidException("commands.generic.num.invalid", input);
        }
    }

    /** parseDouble with bounds */
    public static double func_175756_a(String input, double min, double max) throws NumberInvalidException {
        double value = func_175765_c(input);
        if (value < min) {
            throw new NumberInvalidException("commands.generic.double.tooSmall", value, min);
        }
        if (value > max) {
            throw new NumberInvalidException("commands.generic.double.tooBig", value, max);
        }
        return value;
    }

    /** parseBlockPos: three coordinates from args[start], each absolute or relative to the sender (~). */
    public static BlockPos func_175757_a(ICommandSender sender, String[] args, int start, boolean centerBlock)
            throws NumberInvalidException {
        BlockPos base = sender.func_180425_c();
        if (args.length < start + 3) {
            throw new NumberInvalidException("commands.generic.num.invalid", "");
        }
        // No range check is made on the three values here, while the game's parseBlockPos throws
        // for coordinates outside the world's bounds (y, for one, must lie from 0 to 256).
        return new BlockPos(func_175770_a(base.func_177958_n(), args[start], centerBlock).func_179628_a(),
                func_175770_a(base.func_177956_o(), args[start + 1], false).func_179628_a(),
                func_175770_a(base.func_177952_p(), args[start + 2], centerBlock).func_179628_a());
    }

    /** parseCoordinate */
    public static CoordinateArg func_175770_a(double base, String input, boolean centerBlock)
            throws NumberInvalidException {
        boolean relative = input.startsWith("~");
        String rest = relative ? input.substring(1) : input;
        double value = relative ? base : 0;
        // An empty, non-relative input skips parsing and gives 0 in this stub, unlike the game,
        // which parses it and throws the invalid-number error; the game also checks the result
        // against ±30000000, which this stub does not.
        if (!rest.isEmpty()) {
            value += func_175765_c(rest);
            if (!relative && centerBlock && !rest.contains(".")) {
                value += 0.5;
            }
        }
        return new CoordinateArg(value, relative);
    }

    /** getPlayer: a player name or a selector that matches exactly one player. */
    public static EntityPlayerMP func_184888_a(MinecraftServer server, ICommandSender sender, String target)
            throws CommandException {
        EntityPlayerMP player = null;
        // Only a selector or an exact player name is tried here; the game also looks the target up
        // as a player UUID before it throws.
        if (EntitySelector.func_82378_b(target)) {
            List<EntityPlayerMP> found = EntitySelector.func_179656_b(sender, target, EntityPlayerMP.class);
            if (found.size() == 1) {
                player = found.get(0);
            }
        } else {
            player = server.func_184103_al().func_152612_a(target);
        }
        if (player == null) {
            throw new PlayerNotFoundException("commands.generic.player.notFound", target);
        }
        return player;
    }

    /** getItemByText: the registered item of that name (minecraft: when no namespace is given). */
    public static net.minecraft.item.Item func_147179_f(ICommandSender sender, String id) throws NumberInvalidException {
        net.minecraft.item.Item item = net.minecraft.item.Item.field_150901_e.func_82594_a(new net.minecraft.util.ResourceLocation(id));
        if (item == null) {
            throw new NumberInvalidException("commands.give.item.notFound", id);
        }
        return item;
    }

    /** getEntity: a selector, UUID or player name that names exactly one entity. */
    public static Entity func_184885_b(MinecraftServer server, ICommandSender sender, String target)
            throws CommandException {
        if (EntitySelector.func_82378_b(target)) {
            List<Entity> found = EntitySelector.func_179656_b(sender, target, Entity.class);
            if (found.size() == 1) {
                return found.get(0);
            }
            throw new EntityNotFoundException("commands.generic.entity.notFound", target);
        }
        EntityPlayerMP player = server.func_184103_al().func_152612_a(target);
        if (player != null) {
            return player;
        }
        try {
            Entity entity = server.func_175576_a(java.util.UUID.fromString(target));
            if (entity != null) {
                return entity;
            }
        } catch (IllegalArgumentException e) {
            // Any target that is not a selector, player name or UUID gets the invalidUuid error in
            // this stub; the game gives it only for a five-part dashed string and otherwise gives
            // notFound.
            throw new EntityNotFoundException("commands.generic.entity.invalidUuid", target);
        }
        throw new EntityNotFoundException("commands.generic.entity.notFound", target);
    }

    /** getListOfStringsMatchingLastWord */
    public static List<String> func_175762_a(String[] args, Collection<?> possible) {
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase();
        List<String> out = new ArrayList<String>();
        for (Object option : possible) {
            String text = String.valueOf(option);
            if (text.toLowerCase().startsWith(last)) {
                out.add(text);
            }
        }
        return out;
    }

    /** getListOfStringsMatchingLastWord */
    public static List<String> func_71530_a(String[] args, String... possible) {
        return func_175762_a(args, Arrays.asList(possible));
    }

    /** buildString: the words from index on, joined by spaces. */
    public static String func_180529_a(String[] args, int index) {
        StringBuilder out = new StringBuilder();
        for (int i = index; i < args.length; i++) {
            out.append(i > index ? " " : "").append(args[i]);
        }
        return out.toString();
    }

    public static class CoordinateArg {
        private final double result;
        private final boolean relative;

        CoordinateArg(double result, boolean relative) {
            this.result = result;
            this.relative = relative;
        }

        /** getResult */
        public double func_179628_a() {
            return result;
        }

        /** isRelative */
        public boolean func_179630_c() {
            return relative;
        }
    }
}
