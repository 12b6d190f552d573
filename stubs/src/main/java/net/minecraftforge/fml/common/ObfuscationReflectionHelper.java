// Stand-in for Forge 1.12.2's ObfuscationReflectionHelper: the stand-in game's fields and methods carry
// their SRG names, so a field or method is found under that name.
package net.minecraftforge.fml.common;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ObfuscationReflectionHelper {
    public static Field findField(Class<?> type, String srgName) {
        // This stub also searches superclasses and never remaps the name; Forge's looks only in
        // the given class, after mapping the SRG name.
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

    /** The method the class itself declares under the name, with the parameter and return types, made accessible. */
    public static Method findMethod(Class<?> type, String srgName, Class<?> returnType, Class<?>... parameterTypes) {
        try {
            Method method = type.getDeclaredMethod(srgName, parameterTypes);
            if (returnType != null && method.getReturnType() != returnType) {
                throw new NoSuchMethodException(srgName + " returns " + method.getReturnType().getName());
            }
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("Unable to find method " + srgName + " in " + type.getName(), e);
        }
    }
}
