// Stand-in for Minecraft 1.12.2's EntitySelector: @p @a @e @s @r with the arguments type, name, tag,
// r, rm, c, x, y, z, dx, dy, dz (type, name and tag may be negated with !).
package net.minecraft.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityList;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.WorldServer;

public class EntitySelector {
    private static final Pattern TOKEN = Pattern.compile("^@([pares])(?:\\[([^\\]]*)\\])?$");
    private static final Random RANDOM = new Random();

    /** isSelector */
    public static boolean func_82378_b(String token) {
        return TOKEN.matcher(token).matches();
    }

    /** matchEntities */
    public static <T extends Entity> List<T> func_179656_b(ICommandSender sender, String token, Class<? extends T> type)
            throws CommandException {
        Matcher m = TOKEN.matcher(token);
        if (!m.matches()) {
            return Collections.emptyList();
        }
        char kind = m.group(1).charAt(0);
        Map<String, String> args = new HashMap<String, String>();
        if (m.group(2) != null && !m.group(2).isEmpty()) {
            for (String pair : m.group(2).split(",")) {
                int eq = pair.indexOf('=');
                if (eq <= 0) {
                    throw new CommandException("commands.generic.selector.invalid", token);
                }
                args.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        MinecraftServer server = sender.func_184102_h();
        final Vec3d origin = new Vec3d(number(args, "x", sender.func_174791_d().field_72450_a),
                number(args, "y", sender.func_174791_d().field_72448_b), number(args, "z", sender.func_174791_d().field_72449_c));
        List<Entity> candidates = new ArrayList<Entity>();
        if (kind == 's') {
            Entity self = sender.func_174793_f();
            if (self != null) {
                candidates.add(self);
            }
        } else if (kind == 'e') {
            for (WorldServer world : server.field_71305_c) {
                if (world != null) {
                    candidates.addAll(world.field_72996_f);
                }
            }
        } else {
            candidates.addAll(server.func_184103_al().func_181057_v());
        }
        boolean anyPosition = args.containsKey("x") || args.containsKey("y") || args.containsKey("z")
                || args.containsKey("r") || args.containsKey("rm") || args.containsKey("dx")
                || args.containsKey("dy") || args.containsKey("dz") || kind == 'p';
        int senderDimension = sender.func_130014_f_() == null ? 0 : sender.func_130014_f_().field_73011_w.getDimension();
        List<T> out = new ArrayList<T>();
        for (Entity entity : candidates) {
            if (!type.isInstance(entity) || entity.field_70128_L) {
                continue;
            }
            if (anyPosition && entity.field_71093_bK != senderDimension) {
                continue;
            }
            if (!negatable(args.get("type"), String.valueOf(EntityList.func_191301_a(entity)), true)
                    || !negatable(args.get("name"), entity.func_70005_c_(), false)
                    || !tagMatches(args.get("tag"), entity)) {
                continue;
            }
            double distance = Math.sqrt(entity.func_70092_e(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c));
            if (args.containsKey("r") && distance > number(args, "r", 0)) {
                continue;
            }
            if (args.containsKey("rm") && distance < number(args, "rm", 0)) {
                continue;
            }
            // The volume test here takes only the entity's position, widened by one block on the
            // far side of each axis. Vanilla 1.12 instead tests whether the entity's bounding box
            // meets that box.
            if ((args.containsKey("dx") || args.containsKey("dy") || args.containsKey("dz"))
                    && !inVolume(entity, origin, number(args, "dx", 0), number(args, "dy", 0), number(args, "dz", 0))) {
                continue;
            }
            out.add(type.cast(entity));
        }
        Collections.sort(out, new Comparator<T>() {
            @Override
            public int compare(T a, T b) {
                return Double.compare(a.func_70092_e(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c),
                        b.func_70092_e(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c));
            }
        });
        if (kind == 'r') {
            Collections.shuffle(out, RANDOM);
        }
        int count = kind == 'p' || kind == 'r' ? 1 : Integer.MAX_VALUE;
        if (args.containsKey("c")) {
            count = (int) number(args, "c", 1);
            if (count < 0) {
                Collections.reverse(out);
                count = -count;
            }
        }
        return out.size() > count ? new ArrayList<T>(out.subList(0, count)) : out;
    }

    /** matchOneEntity */
    public static <T extends Entity> T func_179652_a(ICommandSender sender, String token, Class<? extends T> type)
            throws CommandException {
        List<T> found = func_179656_b(sender, token, type);
        return found.size() == 1 ? found.get(0) : null;
    }

    private static boolean inVolume(Entity entity, Vec3d origin, double dx, double dy, double dz) {
        return within(entity.field_70165_t, origin.field_72450_a, dx) && within(entity.field_70163_u, origin.field_72448_b, dy)
                && within(entity.field_70161_v, origin.field_72449_c, dz);
    }

    private static boolean within(double value, double from, double delta) {
        double lo = Math.min(from, from + delta);
        double hi = Math.max(from, from + delta) + 1;
        return value >= lo && value <= hi;
    }

    private static boolean negatable(String wanted, String actual, boolean resource) {
        if (wanted == null) {
            return true;
        }
        boolean negated = wanted.startsWith("!");
        String name = negated ? wanted.substring(1) : wanted;
        if (resource && !name.contains(":")) {
            name = "minecraft:" + name;
        }
        return name.equals(actual) != negated;
    }

    private static boolean tagMatches(String wanted, Entity entity) {
        if (wanted == null) {
            return true;
        }
        boolean negated = wanted.startsWith("!");
        String tag = negated ? wanted.substring(1) : wanted;
        // Here "tag=" picks entities that have at least one tag, and "tag=!" picks those with
        // none. Vanilla reverses this: "tag=" selects entities with no tags.
        boolean has = tag.isEmpty() ? !entity.func_184216_O().isEmpty() : entity.func_184216_O().contains(tag);
        return has != negated;
    }

    private static double number(Map<String, String> args, String key, double fallback) throws CommandException {
        String value = args.get(key);
        return value == null ? fallback : CommandBase.func_175765_c(value);
    }
}
