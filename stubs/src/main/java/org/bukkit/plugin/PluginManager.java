// Stand-in for Paper's org.bukkit.plugin.PluginManager: which plug-ins the server carries, and the
// listeners that events are handed to.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public final class PluginManager {
    private final Set<String> enabled;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public PluginManager(Set<String> enabled) {
        this.enabled = enabled;
    }

    public boolean isPluginEnabled(String name) {
        return enabled.contains(name);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        listeners.add(listener);
    }

    public void callEvent(Event event) {
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class)
                        && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (IllegalAccessException | InvocationTargetException exception) {
                        // Here a failing listener stops the event with this exception, whereas
                        // Paper logs the error and still calls the remaining listeners.
                        throw new IllegalStateException("listener failed: " + method, exception);
                    }
                }
            }
        }
    }
}
