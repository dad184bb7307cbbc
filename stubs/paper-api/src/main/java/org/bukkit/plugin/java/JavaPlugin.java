// Stand-in of the Paper server API.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * A plug-in's main class. The stand-in server creates it through {@link #create}, which hands in
 * what the plug-in class loader hands in on the real server.
 */
public abstract class JavaPlugin implements Plugin
{
    private static final ThreadLocal<Object[]> PENDING = new ThreadLocal<>();
    private final Server server;
    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final File configFile;
    private final URL resourceBase;
    private final Logger logger;
    private boolean enabled;
    private FileConfiguration newConfig;

    protected JavaPlugin()
    {
        Object[] init = PENDING.get();
        if(init == null)
            throw new IllegalStateException("JavaPlugin requires the server's plugin loader");
        server = (Server) init[0];
        description = (PluginDescriptionFile) init[1];
        dataFolder = (File) init[2];
        resourceBase = (URL) init[3];
        configFile = new File(dataFolder, "config.yml");
        String prefix = "[" + description.getName() + "] ";
        logger = new Logger(description.getName(), null)
        {
            @Override
            public void log(LogRecord record)
            {
                record.setMessage(prefix + record.getMessage());
                super.log(record);
            }
        };
        logger.setParent(server.getLogger());
        logger.setLevel(Level.ALL);
    }

    /**
     * Creates the plug-in's main class; resources are read relative to {@code resourceBase}, the
     * folder or jar that holds its plugin.yml.
     */
    public static JavaPlugin create(Class<? extends JavaPlugin> mainClass, Server server, PluginDescriptionFile description, File dataFolder, URL resourceBase) throws ReflectiveOperationException
    {
        PENDING.set(new Object[] {server, description, dataFolder, resourceBase});
        try
        {
            return mainClass.getDeclaredConstructor().newInstance();
        }
        finally
        {
            PENDING.remove();
        }
    }

    @Override
    public final File getDataFolder()
    {
        return dataFolder;
    }

    @Override
    public final Server getServer()
    {
        return server;
    }

    @Override
    public final boolean isEnabled()
    {
        return enabled;
    }

    /** Calls onEnable or onDisable when the state changes. */
    public final void setEnabled(boolean enabled)
    {
        if(this.enabled == enabled)
            return;
        this.enabled = enabled;
        if(enabled)
            onEnable();
        else
            onDisable();
    }

    @Override
    public final PluginDescriptionFile getDescription()
    {
        return description;
    }

    @Override
    public final PluginMeta getPluginMeta()
    {
        return description;
    }

    @Override
    public final String getName()
    {
        return description.getName();
    }

    @Override
    public Logger getLogger()
    {
        return logger;
    }

    @Override
    public FileConfiguration getConfig()
    {
        if(newConfig == null)
            reloadConfig();
        return newConfig;
    }

    @Override
    public void reloadConfig()
    {
        newConfig = YamlConfiguration.loadConfiguration(configFile);
        try(InputStream defaults = getResource("config.yml"))
        {
            if(defaults != null)
            {
                YamlConfiguration defaultConfig = new YamlConfiguration();
                defaultConfig.loadFromString(new String(defaults.readAllBytes(), StandardCharsets.UTF_8));
                newConfig.setDefaults(defaultConfig);
            }
        }
        catch(IOException | InvalidConfigurationException exception)
        {
            logger.log(Level.SEVERE, "Could not load the default config.yml", exception);
        }
    }

    @Override
    public void saveConfig()
    {
        try
        {
            getConfig().save(configFile);
        }
        catch(IOException exception)
        {
            logger.log(Level.SEVERE, "Could not save config to " + configFile, exception);
        }
    }

    @Override
    public void saveDefaultConfig()
    {
        if(!configFile.exists())
            saveResource("config.yml", false);
    }

    @Override
    public void saveResource(String resourcePath, boolean replace)
    {
        if(resourcePath == null || resourcePath.isEmpty())
            throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        resourcePath = resourcePath.replace('\\', '/');
        File outFile = new File(dataFolder, resourcePath);
        try(InputStream in = getResource(resourcePath))
        {
            if(in == null)
                throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found in " + description.getName());
            // An existing file is kept silently here; Bukkit keeps it too but logs a warning that
            // it already exists.
            if(outFile.exists() && !replace)
                return;
            Files.createDirectories(outFile.toPath().getParent());
            Files.copy(in, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        catch(IOException exception)
        {
            logger.log(Level.SEVERE, "Could not save " + outFile.getName() + " to " + outFile, exception);
        }
    }

    @Override
    public InputStream getResource(String filename)
    {
        try
        {
            // The name is resolved against resourceBase instead of being looked up through the
            // plug-in's class loader as in Bukkit; a name that cannot be opened gives null.
            URLConnection connection = new URL(resourceBase, filename).openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        }
        catch(IOException exception)
        {
            return null;
        }
    }

    public PluginCommand getCommand(String name)
    {
        // The name is used as given and tried once, whereas Bukkit lowercases it and, failing a
        // match for this plug-in, also tries the form prefixed with the plug-in's name.
        PluginCommand command = server.getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    @Override
    public void onLoad()
    {
    }

    @Override
    public void onEnable()
    {
    }

    @Override
    public void onDisable()
    {
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args)
    {
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args)
    {
        return null;
    }

    @Override
    public String toString()
    {
        return description.getFullName();
    }
}
