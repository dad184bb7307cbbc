// Stand-in of the Paper server API.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.ItemStack;

/**
 * A configuration section kept in memory. The root section holds the defaults and options; a value
 * missing here is looked up under the same full path in the defaults.
 */
public class MemorySection implements ConfigurationSection
{
    private final Map<String, Object> map = new LinkedHashMap<>();
    private final Map<String, List<String>> comments = new LinkedHashMap<>();
    private final MemorySection root;
    private final String fullPath;
    protected ConfigurationSection defaults;
    protected final ConfigurationOptions options = new ConfigurationOptions();

    protected MemorySection()
    {
        this.root = this;
        this.fullPath = "";
    }

    protected MemorySection(MemorySection parent, String key)
    {
        this.root = parent.root;
        this.fullPath = parent.fullPath.isEmpty() ? key : parent.fullPath + "." + key;
    }

    protected void clear()
    {
        map.clear();
        comments.clear();
    }

    @Override
    public Set<String> getKeys(boolean deep)
    {
        return new LinkedHashSet<>(getValues(deep).keySet());
    }

    /**
     * This section's values by key (by relative path with deep), the defaults' first when the root
     * copies defaults.
     */
    public Map<String, Object> getValues(boolean deep)
    {
        Map<String, Object> result = new LinkedHashMap<>();
        if(root.options.copyDefaults() && root.defaults != null)
        {
            Object section = fullPath.isEmpty() ? root.defaults : root.defaults.get(fullPath, null);
            // Only a MemorySection of defaults is copied; Bukkit copies the values of any
            // ConfigurationSection found at this path in the defaults.
            if(section instanceof MemorySection defaultSection)
            {
                result.putAll(defaultSection.getValues(deep));
            }
        }
        for(Map.Entry<String, Object> entry : map.entrySet())
        {
            result.put(entry.getKey(), entry.getValue());
            if(deep && entry.getValue() instanceof MemorySection section)
            {
                for(Map.Entry<String, Object> child : section.getValues(true).entrySet())
                {
                    result.put(entry.getKey() + "." + child.getKey(), child.getValue());
                }
            }
        }
        return result;
    }

    @Override
    public boolean contains(String path)
    {
        return contains(path, false);
    }

    @Override
    public boolean contains(String path, boolean ignoreDefault)
    {
        return (ignoreDefault ? get(path, null) : get(path)) != null;
    }

    @Override
    public Object get(String path)
    {
        return get(path, getDefault(path));
    }

    @Override
    public Object get(String path, Object def)
    {
        if(path.isEmpty())
        {
            return this;
        }
        // The separator is always '.' here; Bukkit takes it from the root's options. The set,
        // createSection and comment methods below also split on '.'.
        int dot = path.indexOf('.');
        if(dot < 0)
        {
            Object value = map.get(path);
            return value == null ? def : value;
        }
        return map.get(path.substring(0, dot)) instanceof MemorySection child ? child.get(path.substring(dot + 1), def) : def;
    }

    @Override
    public void set(String path, Object value)
    {
        int dot = path.indexOf('.');
        if(dot >= 0)
        {
            String key = path.substring(0, dot);
            MemorySection child = map.get(key) instanceof MemorySection section ? section : null;
            if(child == null)
            {
                if(value == null)
                {
                    return;
                }
                child = (MemorySection) createSection(key);
            }
            child.set(path.substring(dot + 1), value);
            return;
        }
        if(value == null)
        {
            map.remove(path);
            comments.remove(path);
        }
        else
        {
            map.put(path, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path)
    {
        int dot = path.indexOf('.');
        if(dot >= 0)
        {
            String key = path.substring(0, dot);
            MemorySection child = map.get(key) instanceof MemorySection section ? section : (MemorySection) createSection(key);
            return child.createSection(path.substring(dot + 1));
        }
        MemorySection section = new MemorySection(this, path);
        map.put(path, section);
        return section;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path)
    {
        Object value = get(path, null);
        if(value != null)
        {
            return value instanceof ConfigurationSection section ? section : null;
        }
        return getDefault(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public boolean isConfigurationSection(String path)
    {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public String getString(String path)
    {
        Object def = getDefault(path);
        return getString(path, def == null ? null : def.toString());
    }

    @Override
    public String getString(String path, String def)
    {
        Object value = get(path, def);
        return value == null ? def : value.toString();
    }

    @Override
    public int getInt(String path)
    {
        return getInt(path, getDefault(path) instanceof Number number ? number.intValue() : 0);
    }

    @Override
    public int getInt(String path, int def)
    {
        return get(path, def) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public boolean isInt(String path)
    {
        return get(path) instanceof Integer;
    }

    @Override
    public boolean getBoolean(String path)
    {
        return getBoolean(path, getDefault(path) instanceof Boolean value && value);
    }

    @Override
    public boolean getBoolean(String path, boolean def)
    {
        return get(path, def) instanceof Boolean value ? value : def;
    }

    @Override
    public boolean isBoolean(String path)
    {
        return get(path) instanceof Boolean;
    }

    @Override
    public double getDouble(String path)
    {
        return getDouble(path, getDefault(path) instanceof Number number ? number.doubleValue() : 0);
    }

    @Override
    public double getDouble(String path, double def)
    {
        return get(path, def) instanceof Number number ? number.doubleValue() : def;
    }

    @Override
    public boolean isDouble(String path)
    {
        return get(path) instanceof Double;
    }

    @Override
    public long getLong(String path)
    {
        return getLong(path, getDefault(path) instanceof Number number ? number.longValue() : 0);
    }

    @Override
    public long getLong(String path, long def)
    {
        return get(path, def) instanceof Number number ? number.longValue() : def;
    }

    @Override
    public List<?> getList(String path)
    {
        return getList(path, getDefault(path) instanceof List<?> list ? list : null);
    }

    @Override
    public List<?> getList(String path, List<?> def)
    {
        return get(path, def) instanceof List<?> list ? list : def;
    }

    @Override
    public boolean isList(String path)
    {
        return get(path) instanceof List;
    }

    @Override
    public List<String> getStringList(String path)
    {
        List<String> result = new ArrayList<>();
        for(Object value : listOrEmpty(path))
        {
            // Any Number is kept here; Bukkit keeps only String and the primitive wrapper types,
            // so a BigDecimal, for example, is dropped there.
            if(value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Character)
            {
                result.add(String.valueOf(value));
            }
        }
        return result;
    }

    @Override
    public List<Integer> getIntegerList(String path)
    {
        List<Integer> result = new ArrayList<>();
        for(Object value : listOrEmpty(path))
        {
            if(value instanceof Number number)
            {
                result.add(number.intValue());
            }
            else if(value instanceof String text)
            {
                try
                {
                    result.add(Integer.valueOf(text));
                }
                catch(NumberFormatException ignored)
                {
                }
            }
            else if(value instanceof Character character)
            {
                result.add((int) character);
            }
        }
        return result;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path)
    {
        List<Map<?, ?>> result = new ArrayList<>();
        for(Object value : listOrEmpty(path))
        {
            if(value instanceof Map<?, ?> entry)
            {
                result.add(entry);
            }
        }
        return result;
    }

    @Override
    public ItemStack getItemStack(String path)
    {
        return get(path) instanceof ItemStack item ? item : null;
    }

    /**
     * The comment lines above the key at path (a null line is a blank line), empty if none.
     */
    public List<String> getComments(String path)
    {
        int dot = path.lastIndexOf('.');
        Object section = dot < 0 ? this : get(path.substring(0, dot), null);
        List<String> lines = section instanceof MemorySection memory ? memory.comments.get(path.substring(dot + 1)) : null;
        return lines == null ? List.of() : Collections.unmodifiableList(lines);
    }

    public void setComments(String path, List<String> lines)
    {
        int dot = path.lastIndexOf('.');
        if(dot >= 0)
        {
            if(get(path.substring(0, dot), null) instanceof MemorySection section)
            {
                section.setComments(path.substring(dot + 1), lines);
            }
            return;
        }
        // Comments are stored even for a key that holds no value; Bukkit sets comments only on a
        // path that exists.
        if(lines == null || lines.isEmpty())
        {
            comments.remove(path);
        }
        else
        {
            comments.put(path, new ArrayList<>(lines));
        }
    }

    private List<?> listOrEmpty(String path)
    {
        List<?> list = getList(path);
        return list == null ? List.of() : list;
    }

    private Object getDefault(String path)
    {
        return root.defaults == null ? null : root.defaults.get(fullPath.isEmpty() ? path : fullPath + "." + path);
    }

    @Override
    public String toString()
    {
        // Bukkit's text also names the root's class; this gives only the path.
        return getClass().getSimpleName() + "[path='" + fullPath + "']";
    }
}
