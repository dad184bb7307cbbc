// Stand-in of the Paper server API.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.AnchorNode;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Represent;
import org.yaml.snakeyaml.representer.Representer;

/**
 * A configuration in YAML, read and written with SnakeYAML. Nested maps become sections, comments
 * above keys are kept, and a ConfigurationSerializable is written as its serialize() map tagged with
 * its class name under "==" and read back through the class's static deserialize(Map).
 */
public class YamlConfiguration extends FileConfiguration
{
    private static final String TYPE_KEY = "==";
    private static final Logger LOGGER = Logger.getLogger(YamlConfiguration.class.getName());

    public static YamlConfiguration loadConfiguration(File file)
    {
        YamlConfiguration config = new YamlConfiguration();
        try
        {
            config.load(file);
        }
        catch(FileNotFoundException ignored)
        {
        }
        catch(IOException | InvalidConfigurationException exception)
        {
            LOGGER.log(Level.SEVERE, "Cannot load " + file, exception);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader)
    {
        YamlConfiguration config = new YamlConfiguration();
        try
        {
            config.load(reader);
        }
        catch(IOException | InvalidConfigurationException exception)
        {
            LOGGER.log(Level.SEVERE, "Cannot load configuration from stream", exception);
        }
        return config;
    }

    /**
     * Unlike Bukkit's YamlConfiguration, this stub ignores options() such as parseComments and
     * reads no header or footer, so comments above the first key stay that key's comments. It also
     * keeps no end-of-line comments.
     */
    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException
    {
        LoaderOptions loaderOptions = new LoaderOptions();
        loaderOptions.setProcessComments(true);
        loaderOptions.setMaxAliasesForCollections(Integer.MAX_VALUE);
        loaderOptions.setCodePointLimit(Integer.MAX_VALUE);
        Constructor constructor = new Constructor(loaderOptions);
        Yaml yaml = new Yaml(constructor, new Representer(dumperOptions()), dumperOptions(), loaderOptions);
        try
        {
            Node node = yaml.compose(new StringReader(contents));
            if(node != null && !(node instanceof MappingNode))
            {
                throw new InvalidConfigurationException("Top level is not a Map.");
            }
            clear();
            if(node != null)
            {
                read((MappingNode) node, this, constructor);
            }
        }
        catch(YAMLException | ClassCastException exception)
        {
            throw new InvalidConfigurationException(exception);
        }
    }

    @Override
    public String saveToString()
    {
        DumperOptions options = dumperOptions();
        SectionRepresenter representer = new SectionRepresenter(options);
        Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()), representer, options);
        StringWriter writer = new StringWriter();
        yaml.serialize(write(this, representer), writer);
        String text = writer.toString();
        return text.equals("{}\n") ? "" : text;
    }

    /**
     * Indent 2, block style and unsplit lines are fixed here. Bukkit takes the indent and width
     * from options().
     */
    private static DumperOptions dumperOptions()
    {
        DumperOptions options = new DumperOptions();
        options.setProcessComments(true);
        options.setIndent(2);
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setSplitLines(false);
        return options;
    }

    private static void read(MappingNode input, ConfigurationSection section, Constructor constructor)
    {
        constructor.flatten(input);
        for(NodeTuple tuple : input.getValue())
        {
            String key = String.valueOf(constructor.construct(tuple.getKeyNode()));
            Node value = tuple.getValueNode();
            while(value instanceof AnchorNode anchor)
            {
                value = anchor.getRealNode();
            }
            if(value instanceof MappingNode mapping && !hasTypeKey(mapping))
            {
                read(mapping, section.createSection(key), constructor);
            }
            else
            {
                section.set(key, constructor.construct(value));
            }
            if(section instanceof MemorySection memory)
            {
                memory.setComments(key, commentLines(tuple.getKeyNode().getBlockComments()));
            }
        }
    }

    private static boolean hasTypeKey(MappingNode node)
    {
        for(NodeTuple tuple : node.getValue())
        {
            if(tuple.getKeyNode() instanceof ScalarNode scalar && TYPE_KEY.equals(scalar.getValue()))
            {
                return true;
            }
        }
        return false;
    }

    private static List<String> commentLines(List<CommentLine> comments)
    {
        List<String> lines = new ArrayList<>();
        if(comments != null)
        {
            for(CommentLine comment : comments)
            {
                String line = comment.getValue();
                lines.add(comment.getCommentType() == CommentType.BLANK_LINE ? null : line.startsWith(" ") ? line.substring(1) : line);
            }
        }
        return lines;
    }

    /**
     * This stub always writes block comments only. Bukkit also writes inline comments and the
     * header, and skips comments when parseComments is off.
     */
    private static MappingNode write(MemorySection section, SectionRepresenter representer)
    {
        List<NodeTuple> tuples = new ArrayList<>();
        for(Map.Entry<String, Object> entry : section.getValues(false).entrySet())
        {
            Node key = representer.represent(entry.getKey());
            Node value = entry.getValue() instanceof MemorySection child ? write(child, representer) : representer.represent(entry.getValue());
            List<CommentLine> comments = new ArrayList<>();
            for(String line : section.getComments(entry.getKey()))
            {
                comments.add(line == null
                        ? new CommentLine(null, null, "", CommentType.BLANK_LINE)
                        : new CommentLine(null, null, line.isEmpty() ? line : " " + line, CommentType.BLOCK));
            }
            key.setBlockComments(comments);
            tuples.add(new NodeTuple(key, value));
        }
        return new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
    }

    /**
     * SafeConstructor that exposes node construction and turns "=="-tagged maps back into objects.
     */
    private static final class Constructor extends SafeConstructor
    {
        Constructor(LoaderOptions options)
        {
            super(options);
            yamlConstructors.put(Tag.MAP, new ConstructSerializable());
        }

        Object construct(Node node)
        {
            return constructObject(node);
        }

        void flatten(MappingNode node)
        {
            flattenMapping(node);
        }

        private final class ConstructSerializable extends ConstructYamlMap
        {
            @Override
            public Object construct(Node node)
            {
                Map<?, ?> raw = (Map<?, ?>) super.construct(node);
                if(!raw.containsKey(TYPE_KEY))
                {
                    return raw;
                }
                Map<String, Object> typed = new LinkedHashMap<>();
                raw.forEach((key, value) -> typed.put(String.valueOf(key), value));
                try
                {
                    // This stub looks up only the full class name stored under "==" and calls its
                    // static deserialize(Map). Bukkit's ConfigurationSerialization also accepts
                    // registered aliases, valueOf(Map) and a Map constructor.
                    Class<?> type = Class.forName(String.valueOf(typed.get(TYPE_KEY)), true, YamlConfiguration.class.getClassLoader());
                    return type.getMethod("deserialize", Map.class).invoke(null, typed);
                }
                catch(ReflectiveOperationException exception)
                {
                    throw new YAMLException("Could not deserialize " + typed.get(TYPE_KEY), exception);
                }
            }
        }
    }

    /**
     * Representer that writes sections as maps and serializable objects as "=="-tagged maps.
     */
    private static final class SectionRepresenter extends Representer
    {
        SectionRepresenter(DumperOptions options)
        {
            super(options);
            Represent asMap = data -> representMapping(Tag.MAP, values(data), DumperOptions.FlowStyle.BLOCK);
            multiRepresenters.put(MemorySection.class, asMap);
            multiRepresenters.put(ConfigurationSerializable.class, asMap);
        }

        private static Map<?, ?> values(Object data)
        {
            if(data instanceof MemorySection section)
            {
                return section.getValues(false);
            }
            Map<String, Object> values = new LinkedHashMap<>();
            values.put(TYPE_KEY, data.getClass().getName());
            values.putAll(((ConfigurationSerializable) data).serialize());
            return values;
        }
    }
}
