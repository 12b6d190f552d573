// Stand-in for Minecraft 1.12.2's I18n: the stand-in game has no language files, so a key stands for itself.
package net.minecraft.client.resources;

public class I18n {
    /** format: the translated text of the key, filled in with the arguments. */
    public static String func_135052_a(String key, Object... parameters) {
        return String.format(key, parameters);
    }
}
