// Stand-in for Forge 1.12.2's Configuration: only the members this mod calls.
package net.minecraftforge.common.config;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A configuration file in Forge's syntax: categories {@code name {...}} holding typed properties
 * {@code B:name=value} (boolean) or {@code I:name=value} (int), with {@code #} comment lines.
 * Reading a property that is missing adds it with its default and marks the configuration changed.
 */
public class Configuration {

    private static final Pattern PROPERTY = Pattern.compile("([A-Z]):\"?([^\"=]+)\"?=(.*)");

    private static final class Property {
        final char type;
        final String value;
        String comment;

        Property(char type, String value) {
            this.type = type;
            this.value = value;
        }
    }

    private final File file;
    private final Map<String, Map<String, Property>> categories = new LinkedHashMap<>();
    private boolean changed;

    public Configuration(File file) {
        // Nothing is read until load is called, unlike Forge's constructor, which loads the file
        // at once.
        this.file = file;
    }

    /**
     * Reads the file; a missing file gives an empty configuration.
     *
     * @throws UncheckedIOException when the file exists but cannot be read
     */
    public void load() {
        categories.clear();
        changed = false;
        if (!file.exists()) {
            return;
        }
        List<String> lines;
        try {
            lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String category = null;
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.endsWith("{")) {
                category = unquote(line.substring(0, line.length() - 1).trim());
                categories.computeIfAbsent(category, c -> new LinkedHashMap<>());
            } else if (line.equals("}")) {
                category = null;
            } else if (category != null) {
                Matcher m = PROPERTY.matcher(line);
                // A list property written between < and >, which Forge reads, matches no line here
                // and is dropped, so a later save leaves it out.
                if (m.matches()) {
                    categories.get(category).put(m.group(2).trim(), new Property(m.group(1).charAt(0), m.group(3).trim()));
                }
            }
        }
    }

    /** Writes every category and property, each property under its comment. */
    public void save() {
        StringBuilder out = new StringBuilder("# Configuration file\n\n");
        for (Map.Entry<String, Map<String, Property>> category : categories.entrySet()) {
            out.append(category.getKey()).append(" {\n");
            String separator = "";
            for (Map.Entry<String, Property> entry : category.getValue().entrySet()) {
                Property p = entry.getValue();
                out.append(separator);
                separator = "\n";
                if (p.comment != null) {
                    for (String c : p.comment.split("\n")) {
                        out.append("    # ").append(c).append('\n');
                    }
                }
                out.append("    ").append(p.type).append(':').append(entry.getKey()).append('=').append(p.value).append('\n');
            }
            out.append("}\n\n");
        }
        try {
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            Files.write(file.toPath(), out.toString().getBytes(StandardCharsets.UTF_8));
            changed = false;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** @return whether a property was added since the last load or save */
    public boolean hasChanged() {
        return changed;
    }

    /** The boolean property; an unreadable value reads as the default. */
    public boolean getBoolean(String name, String category, boolean defaultValue, String comment) {
        String value = property(name, category, 'B', Boolean.toString(defaultValue), comment).value;
        if ("true".equalsIgnoreCase(value)) {
            return true;
        }
        return "false".equalsIgnoreCase(value) ? false : defaultValue;
    }

    /** The int property, kept within min..max; an unreadable value reads as the default. */
    public int getInt(String name, String category, int defaultValue, int minValue, int maxValue, String comment) {
        String value = property(name, category, 'I', Integer.toString(defaultValue), comment).value;
        int read;
        try {
            read = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            read = defaultValue;
        }
        return Math.max(minValue, Math.min(maxValue, read));
    }

    private Property property(String name, String category, char type, String defaultValue, String comment) {
        Map<String, Property> properties = categories.computeIfAbsent(category, c -> new LinkedHashMap<>());
        Property p = properties.get(name);
        if (p == null || p.type != type) {
            p = new Property(type, defaultValue);
            properties.put(name, p);
            changed = true;
        }
        // The comment is kept as given; Forge adds the default, and for ints the range, to it in
        // brackets.
        p.comment = comment;
        return p;
    }

    private static String unquote(String text) {
        return text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")
                ? text.substring(1, text.length() - 1) : text;
    }
}
