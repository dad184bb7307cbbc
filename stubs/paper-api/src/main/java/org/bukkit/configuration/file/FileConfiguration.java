// Stand-in of the Paper server API.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.ConfigurationOptions;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;

/**
 * A configuration read from and written to text; the format is the subclass's.
 */
public abstract class FileConfiguration extends MemorySection
{
    public void save(File file) throws IOException
    {
        File parent = file.getAbsoluteFile().getParentFile();
        if(parent != null)
        {
            Files.createDirectories(parent.toPath());
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public void load(File file) throws FileNotFoundException, IOException, InvalidConfigurationException
    {
        if(!file.isFile())
        {
            throw new FileNotFoundException(file.getPath());
        }
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    public void load(Reader reader) throws IOException, InvalidConfigurationException
    {
        // Bukkit reads line by line, ends every line with \n and closes the reader; this keeps the
        // text as read and leaves the reader open.
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[8192];
        for(int read; (read = reader.read(buffer)) != -1; )
        {
            text.append(buffer, 0, read);
        }
        loadFromString(text.toString());
    }

    public abstract void loadFromString(String contents) throws InvalidConfigurationException;

    public abstract String saveToString();

    /**
     * Values missing from this configuration are read from defaults.
     */
    public void setDefaults(ConfigurationSection defaults)
    {
        this.defaults = defaults;
    }

    public ConfigurationOptions options()
    {
        return options;
    }
}
