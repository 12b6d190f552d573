// Stand-in for Minecraft 1.12.2's TextComponentTranslation. The text comes from the en_us.lang files
// found on the classpath (assets/<domain>/lang/en_us.lang); a key no file holds shows as the key
// followed by its arguments.
package net.minecraft.util.text;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class TextComponentTranslation extends TextComponentBase {
    private static final String LANG = "lang/en_us.lang";
    private static Map<String, String> translations;

    private final String key;
    private final Object[] args;

    public TextComponentTranslation(String key, Object... args) {
        this.key = key;
        this.args = args;
    }

    /** getKey */
    public String func_150268_i() {
        return key;
    }

    /** getFormatArgs */
    public Object[] func_150271_j() {
        return args;
    }

    @Override
    public String func_150261_e() {
        Object[] shown = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            // Component arguments are reduced to plain text here, so their own colours never reach
            // the formatted text; the game keeps them as styled parts.
            shown[i] = arg instanceof ITextComponent ? ((ITextComponent) arg).func_150260_c() : String.valueOf(arg);
        }
        String format = translations().get(key);
        if (format != null) {
            try {
                return String.format(format, shown);
            } catch (IllegalFormatException e) {
                // a line that does not fit its arguments shows as an unknown key does
            }
        }
        // The game shows a key that no language file holds as the bare key; this stub adds ": "
        // and the arguments, comma-separated.
        StringBuilder out = new StringBuilder(key);
        for (int i = 0; i < shown.length; i++) {
            out.append(i == 0 ? ": " : ", ").append(shown[i]);
        }
        return out.toString();
    }

    /** Every assets/<domain>/lang/en_us.lang on the classpath, read on first use. */
    private static synchronized Map<String, String> translations() {
        if (translations == null) {
            Map<String, String> all = new HashMap<String, String>();
            try {
                Enumeration<URL> roots = TextComponentTranslation.class.getClassLoader().getResources("assets");
                for (URL root : Collections.list(roots)) {
                    if ("file".equals(root.getProtocol())) {
                        File[] domains = new File(URLDecoder.decode(root.getPath(), "UTF-8")).listFiles();
                        for (File domain : domains == null ? new File[0] : domains) {
                            File lang = new File(domain, LANG);
                            if (lang.isFile()) {
                                read(new FileInputStream(lang), all);
                            }
                        }
                    } else if ("jar".equals(root.getProtocol())) {
                        JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
                        for (JarEntry entry : Collections.list(jar.entries())) {
                            if (entry.getName().matches("assets/[^/]+/" + LANG)) {
                                read(jar.getInputStream(entry), all);
                            }
                        }
                    }
                }
            } catch (IOException e) {
                // what was read so far stays; the rest shows as unknown keys
            }
            translations = all;
        }
        return translations;
    }

    /** Reads {@code key=value} lines, skipping blank lines and {@code #} comments. */
    private static void read(InputStream in, Map<String, String> into) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        try {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                int split = line.indexOf('=');
                if (!line.startsWith("#") && split > 0) {
                    into.put(line.substring(0, split), line.substring(split + 1));
                }
            }
        } finally {
            reader.close();
        }
    }
}
