package com.veldemex.agenttesttoolkit.integration.baubles;

import com.veldemex.agenttesttoolkit.integration.BaublesBridge;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.minecraft.command.CommandException;

/**
 * Reflective reads of provider methods that not every Baubles version has. A missing method
 * degrades only the facet that needs it.
 */
final class ProviderMethods {

    /**
     * Looked up by name so a Baubles version lacking one disables just its facet.
     */
    static final String IS_EVENT_BLOCKED = "isEventBlocked";
    static final String GET_SLOT_TYPE = "getSlotType";
    static final String GET_REGISTRY_NAME = "getRegistryName";

    /** Namespace stripped from slot type registry names ({@code baubles:amulet -> amulet}). */
    static final String BAUBLES_NAMESPACE = "baubles";

    private final Method isEventBlocked;
    private final Method getSlotType;
    private final Method getRegistryName;

    private ProviderMethods(Method isEventBlocked, Method getSlotType, Method getRegistryName) {
        this.isEventBlocked = isEventBlocked;
        this.getSlotType = getSlotType;
        this.getRegistryName = getRegistryName;
    }

    static ProviderMethods probe(Class<?> handlerType) {
        Method events = find(handlerType, IS_EVENT_BLOCKED);
        // A flag with any return type other than boolean is treated as absent.
        if (events != null && events.getReturnType() != boolean.class) {
            events = null;
        }
        Method slotType = find(handlerType, GET_SLOT_TYPE, int.class);
        // getRegistryName is sought on getSlotType's declared return type; without getSlotType
        // there is nothing to search.
        Method registryName = slotType == null ? null
                : find(slotType.getReturnType(), GET_REGISTRY_NAME);
        return new ProviderMethods(events, slotType, registryName);
    }

    private static Method find(Class<?> type, String name, Class<?>... parameters) {
        try {
            return type.getMethod(name, parameters);
        } catch (NoSuchMethodException | SecurityException | LinkageError absent) {
            return null;
        }
    }

    boolean hasEventFlag() {
        return isEventBlocked != null;
    }

    boolean hasSlotTypes() {
        return getSlotType != null && getRegistryName != null;
    }

    /**
     * @param handler live {@code IBaublesItemHandler}
     * @return whether callback events are currently suppressed; {@code false} when the handler
     *         has no such flag
     * @throws CommandException the flag exists but cannot be read
     */
    boolean eventsBlocked(Object handler) throws CommandException {
        if (isEventBlocked == null) {
            return false;
        }
        // A null result reads as not blocked.
        return Boolean.TRUE.equals(invoke(isEventBlocked, handler));
    }

    /**
     * @param handler live {@code IBaublesItemHandler}
     * @param slot 0-based bauble slot
     * @return the provider's slot type name, or {@code null} when the handler has no per-slot
     *         types or reports none
     * @throws CommandException the provider's methods cannot be called (see {@link #eventsBlocked})
     */
    String slotTypeName(Object handler, int slot) throws CommandException {
        // Both methods are needed; with only one, null is returned and the caller falls back to
        // the static map.
        if (!hasSlotTypes()) {
            return null;
        }
        Object type = invoke(getSlotType, handler, slot);
        if (type == null) {
            return null;
        }
        Object registryName = invoke(getRegistryName, type);
        return registryName == null ? null : typeName(registryName.toString());
    }

    /** {@code baubles:amulet -> amulet}; any other namespace passes whole. */
    static String typeName(String registryName) {
        int colon = registryName.indexOf(':');
        // Examples: baubles:amulet gives amulet, other:ring stays whole, and :ring (colon at index
        // 0) stays whole.
        if (colon > 0 && BAUBLES_NAMESPACE.equals(registryName.substring(0, colon))) {
            return registryName.substring(colon + 1);
        }
        return registryName;
    }

    private static Object invoke(Method method, Object target, Object... arguments)
            throws CommandException {
        try {
            return method.invoke(target, arguments);
        } catch (InvocationTargetException e) {
            // Unwraps so the message names the provider's own exception class, not the reflection
            // wrapper.
            throw unsupported(method, e.getCause() == null ? e : e.getCause());
        } catch (ReflectiveOperationException | IllegalArgumentException
                | NullPointerException | LinkageError e) {
            // NullPointerException comes from a null target; IllegalArgumentException from a
            // target or argument of the wrong type.
            throw unsupported(method, e);
        }
    }

    private static CommandException unsupported(Method method, Throwable cause) {
        // Detail reads like getSlotType (IllegalStateException).
        return new CommandException(BaublesBridge.KEY_UNSUPPORTED,
                method.getName() + " (" + cause.getClass().getSimpleName() + ")");
    }
}
