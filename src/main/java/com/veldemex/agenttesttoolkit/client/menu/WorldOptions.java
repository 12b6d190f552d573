/*
 * Turns a list of name=value words into world-creation options, or into a refused instance whose
 * refusal string names the first problem found. parse checks each word against the known names and
 * value lists, then builds and shape-checks a flat generator string when the type is flat. It
 * removes structure features from that string when structures are off. checkRegistry is a later,
 * separate step that checks the stored flat layers and biome against block and biome predicates
 * the caller supplies. seed() turns the seed text into a number only when it is asked for.
 */
package com.veldemex.agenttesttoolkit.client.menu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.IntPredicate;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *
 * @side client
 */
public final class WorldOptions
{
    public static final List<String> TYPES = Arrays.asList("default", "flat", "largeBiomes", "amplified");

    public static final List<String> MODES = Arrays.asList("survival", "creative", "adventure", "spectator");

    /**
     * The option names parse accepts; any other name before the '=' refuses the whole list.
     */
    static final Set<String> NAMES = new HashSet<String>(Arrays.asList("seed", "type", "flat", "structures", "cheats", "mode", "bonusChest"));

    /**
     * Feature names that withoutStructures strips when structures are turned off; both this set
     * and OTHER_FEATURES are accepted by shapeProblem.
     */
    static final Set<String> STRUCTURE_FEATURES = new HashSet<String>(Arrays.asList("village", "biome_1", "mineshaft", "stronghold", "oceanmonument"));

    static final Set<String> OTHER_FEATURES = new HashSet<String>(Arrays.asList("lake", "lava_lake", "dungeon", "decoration"));

    /**
     * Default flat generator, which has an empty feature section; parse appends FLAT_STRUCTURES to
     * it when structures stay on.
     */
    static final String FLAT_LAYERS = "3;minecraft:bedrock,2*minecraft:dirt,minecraft:grass;1;";

    static final String FLAT_STRUCTURES = "village";

    /**
     * Matches one flat layer: an optional count of 1 to 3 digits followed by '*', a namespaced
     * block id in group 2, and an optional number of 1 to 2 digits in group 3.
     */
    private static final Pattern LAYER = Pattern.compile("(?:([0-9]{1,3})\\*)?([a-z0-9_]+:[a-z0-9_]+)(?::([0-9]{1,2}))?");

    private static final Pattern BIOME = Pattern.compile("[0-9]{1,3}");

    private static final Pattern FEATURE = Pattern.compile("([a-z_0-9]+)(?:\\(([a-z_]+=[0-9]+)\\))?");

    /**
     * Null for a usable result; otherwise the reason text, and every other field is left null or
     * false.
     */
    private final String refusal;

    private final String seedText;

    private final String type;

    private final String flat;

    private final boolean structures;

    private final boolean cheats;

    private final String mode;

    private final boolean bonusChest;

    private WorldOptions(String refusal, String seedText, String type, String flat, boolean structures, boolean cheats, String mode, boolean bonusChest)
    {
        this.refusal = refusal;
        this.seedText = seedText;
        this.type = type;
        this.flat = flat;
        this.structures = structures;
        this.cheats = cheats;
        this.mode = mode;
        this.bonusChest = bonusChest;
    }

    private static WorldOptions refused(String detail)
    {
        return new WorldOptions(detail, null, null, null, false, false, null, false);
    }

    /**
     * Fills the defaults (type default, creative mode, cheats on, no bonus chest, structures
     * unset), then stops at the first bad word. The flat/type pairing is checked after the loop,
     * so "flat=..." is refused whenever type=flat is missing, whatever the word order.
     */
    public static WorldOptions parse(List<String> words)
    {
        String seed = null;
        String type = "default";
        String flat = null;
        Boolean structures = null;
        boolean cheats = true;
        String mode = "creative";
        boolean bonusChest = false;
        Set<String> seen = new HashSet<String>();

        for (String word : words)
        {
            // The split is at the first '=', so "flat=a=b" gives name "flat" and value "a=b". A
            // word with no '=' (-1), an empty name ("=x") or an empty value ("seed=") is refused.
            int eq = word.indexOf('=');
            if (eq <= 0 || eq == word.length() - 1)
            {
                return refused("notNameValue:" + word);
            }
            String name = word.substring(0, eq);
            String value = word.substring(eq + 1);
            if (!NAMES.contains(name))
            {
                return refused("unknownOption:" + name);
            }
            // Set.add returns false for a name already seen, so the second "mode=..." refuses the
            // list even when both values agree.
            if (!seen.add(name))
            {
                return refused("repeatedOption:" + name);
            }
            if ("seed".equals(name))
            {
                if (value.length() > 32)
                {
                    return refused("seedTooLong");
                }
                seed = value;
            }
            else if ("type".equals(name))
            {
                if (!TYPES.contains(value))
                {
                    return refused("unknownType:" + value);
                }
                type = value;
            }
            else if ("flat".equals(name))
            {
                flat = value;
            }
            else if ("mode".equals(name))
            {
                if (!MODES.contains(value))
                {
                    return refused("unknownMode:" + value);
                }
                mode = value;
            }
            else
            {
                Boolean flag = bool(value);
                if (flag == null)
                {
                    return refused("notBoolean:" + name);
                }
                if ("structures".equals(name))
                {
                    structures = flag;
                }
                else if ("cheats".equals(name))
                {
                    cheats = flag.booleanValue();
                }
                else
                {
                    bonusChest = flag.booleanValue();
                }
            }
        }

        if (flat != null && !"flat".equals(type))
        {
            return refused("flatWithoutTypeFlat");
        }

        // An unset structures flag counts as on; the object then stores this resolved value.
        boolean withStructures = structures == null || structures.booleanValue();
        String generator = null;

        if ("flat".equals(type))
        {
            // With no flat value and structures on, the default becomes
            // "3;minecraft:bedrock,2*minecraft:dirt,minecraft:grass;1;village". It splits into
            // four parts with height 1+2+1=4 and biome 1, so it passes shapeProblem.
            String layers = flat != null ? flat : FLAT_LAYERS + (withStructures ? FLAT_STRUCTURES : "");
            String problem = shapeProblem(layers);
            if (problem != null)
            {
                return refused(problem);
            }
            // A flat string the user supplied with structure features still has them removed when
            // structures=false.
            generator = withStructures ? layers : withoutStructures(layers);
        }

        return new WorldOptions(null, seed, type, generator, withStructures, cheats, mode, bonusChest);
    }

    /**
     * Matches case-insensitively with Locale.ROOT, so "TRUE" and "False" are accepted. Any other
     * text returns null, which parse turns into notBoolean.
     */
    private static Boolean bool(String value)
    {
        String v = value.toLowerCase(Locale.ROOT);
        if ("true".equals(v))
        {
            return Boolean.TRUE;
        }
        if ("false".equals(v))
        {
            return Boolean.FALSE;
        }
        return null;
    }

    /**
     * Returns null when the flat string has the required four ';' parts. The first part must be
     * "3". The layers must be non-empty, match LAYER, have a count of at least 1 and an optional
     * group 3 of no more than 15, and their total height must be at most 256. The third part must
     * be a number of 1 to 3 digits no greater than 255. Every feature must be a known name. The
     * split uses -1 so that trailing empty parts still count, which lets "3;x;1;" pass with an
     * empty feature section.
     */
    static String shapeProblem(String flat)
    {
        String[] parts = flat.split(";", -1);
        if (parts.length != 4 || !"3".equals(parts[0]))
        {
            return "flatShape";
        }
        if (parts[1].isEmpty())
        {
            return "flatNoLayers";
        }
        int height = 0;
        for (String layer : parts[1].split(",", -1))
        {
            Matcher m = LAYER.matcher(layer);
            if (!m.matches())
            {
                return "flatLayer:" + layer;
            }
            int count = m.group(1) == null ? 1 : Integer.parseInt(m.group(1));
            if (count < 1 || (m.group(3) != null && Integer.parseInt(m.group(3)) > 15))
            {
                return "flatLayer:" + layer;
            }
            height += count;
        }
        if (height > 256)
        {
            return "flatTooHigh";
        }
        if (!(BIOME.matcher(parts[2]).matches() && Integer.parseInt(parts[2]) <= 255))
        {
            return "flatBiome:" + parts[2];
        }
        if (!parts[3].isEmpty())
        {
            for (String feature : parts[3].split(",", -1))
            {
                Matcher m = FEATURE.matcher(feature);
                if (!m.matches() || !(STRUCTURE_FEATURES.contains(m.group(1)) || OTHER_FEATURES.contains(m.group(1))))
                {
                    return "flatFeature:" + feature;
                }
            }
        }
        return null;
    }

    /**
     * Expects a string that shapeProblem has already passed, because it indexes parts[3] directly.
     * It rebuilds the first three parts unchanged and keeps only the non-structure features in
     * their order, for example "3;minecraft:stone;1;village,lake" becomes
     * "3;minecraft:stone;1;lake".
     */
    static String withoutStructures(String flat)
    {
        String[] parts = flat.split(";", -1);
        List<String> kept = new ArrayList<String>();
        if (!parts[3].isEmpty())
        {
            for (String feature : parts[3].split(","))
            {
                Matcher m = FEATURE.matcher(feature);
                if (m.matches() && !STRUCTURE_FEATURES.contains(m.group(1)))
                {
                    kept.add(feature);
                }
            }
        }
        StringBuilder out = new StringBuilder(parts[0]).append(';').append(parts[1]).append(';').append(parts[2]).append(';');
        for (int i = 0; i < kept.size(); i++)
        {
            out.append(i == 0 ? "" : ",").append(kept.get(i));
        }
        return out.toString();
    }

    /**
     * Null flat means the options are not flat, so there is nothing to check. Otherwise it reports
     * the first layer block the predicate rejects, then the biome number. parseInt relies on parse
     * having already passed the biome through shapeProblem.
     */
    public String checkRegistry(Predicate<String> isKnownBlock, IntPredicate isKnownBiome)
    {
        if (flat == null)
        {
            return null;
        }
        String[] parts = flat.split(";", -1);
        for (String layer : parts[1].split(","))
        {
            Matcher m = LAYER.matcher(layer);
            if (m.matches() && !isKnownBlock.test(m.group(2)))
            {
                return "unknownBlock:" + m.group(2);
            }
        }
        if (!isKnownBiome.test(Integer.parseInt(parts[2])))
        {
            return "unknownBiome:" + parts[2];
        }
        return null;
    }

    public boolean isValid()
    {
        return refusal == null;
    }

    public String getRefusal()
    {
        return refusal;
    }

    /**
     * Absent text and a literal 0 both give null. Numeric text such as "42" gives 42. Text that is
     * not a long, including digits past the long range, gives its String.hashCode widened to a
     * long.
     */
    public Long seed()
    {
        if (seedText == null)
        {
            return null;
        }
        try
        {
            long value = Long.parseLong(seedText);
            return value == 0 ? null : Long.valueOf(value);
        }
        catch (NumberFormatException notANumber)
        {
            return Long.valueOf(seedText.hashCode());
        }
    }

    public String getType()
    {
        return type;
    }

    public String getFlat()
    {
        return flat;
    }

    /**
     * Returns the resolved flag, which is true when the structures option was omitted.
     */
    public boolean isStructures()
    {
        return structures;
    }

    public boolean isCheats()
    {
        return cheats;
    }

    public String getMode()
    {
        return mode;
    }

    public boolean isBonusChest()
    {
        return bonusChest;
    }
}
