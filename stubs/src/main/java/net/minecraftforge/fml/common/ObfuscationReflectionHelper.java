// Stand-in for Forge 1.12.2's ObfuscationReflectionHelper: the stand-in game's fields carry their
// SRG names, so a field is found under that name.
package net.minecraftforge.fml.common;

import java.lang.reflect.Field;

public class ObfuscationReflectionHelper {
    public static Field findField(Class<?> type, String srgName) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(srgName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new RuntimeException("Unable to find field " + srgName + " in " + type.getName());
    }
}
