/*
 * Base for optional integrations that are found through the Bukkit services manager by class name,
 * so the plugin runs without them. refresh must run before use. It resets the state, loads the API
 * class, takes the registered provider and calls bind so subclasses can resolve their reflective
 * handles. available() is true only when the bridge is enabled and a provider was found.
 */
package dev.thunder.minecraftplugins.villagepolitics;

import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.RegisteredServiceProvider;

abstract class OptionalServiceBridge {
    private final String displayName;
    private final String apiClassName;
    private final Logger logger;
    private boolean enabled;
    private Object provider;
    private Class<?> apiClass;

    OptionalServiceBridge(String displayName, String apiClassName, Logger logger) {
        this.displayName = displayName;
        this.apiClassName = apiClassName;
        this.logger = logger;
    }

    final void refresh(boolean enabled) {
        this.enabled = enabled;
        this.provider = null;
        this.apiClass = null;
        if (!enabled) {
            return;
        }
        try {
            apiClass = Class.forName(apiClassName);
            RegisteredServiceProvider<?> registration = Bukkit.getServicesManager().getRegistration(apiClass);
            if (registration != null) {
                provider = registration.getProvider();
                bind(apiClass, provider);
            }
        } catch (ClassNotFoundException exception) {
            provider = null;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            provider = null;
            logger.log(Level.WARNING, displayName + " integration could not initialize.", exception);
        }
    }

    /**
     * Does nothing by default; subclasses override it to look up methods and constructors. An
     * exception thrown here leaves provider null, so available() turns false.
     */
    protected void bind(Class<?> apiClass, Object provider) throws ReflectiveOperationException {
    }

    final boolean enabled() { return enabled; }
    final boolean available() { return enabled && provider != null; }
    final Optional<Object> provider() { return Optional.ofNullable(provider); }
    final Optional<Class<?>> apiClass() { return Optional.ofNullable(apiClass); }
    final Logger logger() { return logger; }
    final String displayName() { return displayName; }
}
