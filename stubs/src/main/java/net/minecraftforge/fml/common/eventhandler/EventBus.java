// Stand-in for Forge 1.12.2's EventBus: calls the @SubscribeEvent methods of registered objects (or
// the static ones of a registered class) by event type, priority and receiveCanceled.
package net.minecraftforge.fml.common.eventhandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventBus {
    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

    public void register(Object target) {
        boolean isClass = target instanceof Class;
        Class<?> type = isClass ? (Class<?>) target : target.getClass();
        for (Method method : type.getMethods()) {
            SubscribeEvent annotation = method.getAnnotation(SubscribeEvent.class);
            // A method that has the annotation but the wrong parameters is skipped silently here;
            // Forge's bus refuses it with an IllegalArgumentException.
            if (annotation == null || method.getParameterTypes().length != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])
                    || Modifier.isStatic(method.getModifiers()) != isClass) {
                continue;
            }
            method.setAccessible(true);
            // Registering the same target twice adds its listeners twice, so each of its handlers
            // then runs twice per post; Forge ignores a second registration of an object already
            // registered.
            listeners.add(new Listener(target, isClass ? null : target, method, annotation));
        }
    }

    public void unregister(Object target) {
        for (Listener listener : listeners) {
            if (listener.owner == target) {
                listeners.remove(listener);
            }
        }
    }

    /** Drops every listener: the launcher starts each game with an empty bus. */
    public void unregisterAll() {
        listeners.clear();
    }

    /** Posts the event; returns true if it ended canceled. */
    public boolean post(Event event) {
        List<Listener> matching = new ArrayList<Listener>();
        for (Listener listener : listeners) {
            if (listener.method.getParameterTypes()[0].isInstance(event)) {
                matching.add(listener);
            }
        }
        Collections.sort(matching, new Comparator<Listener>() {
            @Override
            public int compare(Listener a, Listener b) {
                return a.annotation.priority().compareTo(b.annotation.priority());
            }
        });
        for (Listener listener : matching) {
            if (event.isCanceled() && !listener.annotation.receiveCanceled()) {
                continue;
            }
            try {
                listener.method.invoke(listener.instance, event);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new RuntimeException(cause);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return event.isCancelable() && event.isCanceled();
    }

    private static final class Listener {
        final Object owner;
        final Object instance;
        final Method method;
        final SubscribeEvent annotation;

        Listener(Object owner, Object instance, Method method, SubscribeEvent annotation) {
            this.owner = owner;
            this.instance = instance;
            this.method = method;
            this.annotation = annotation;
        }
    }
}
