// Stand-in of the Paper server API.
package org.bukkit;

import org.bukkit.generator.ChunkGenerator;

public class WorldCreator
{
    private final String name;
    private ChunkGenerator generator;
    private World.Environment environment = World.Environment.NORMAL;
    private boolean generateStructures = true;

    public WorldCreator(String name)
    {
        // A null name is accepted here, while Bukkit's WorldCreator constructor throws an
        // exception for it.
        this.name = name;
    }

    public String name()
    {
        return name;
    }

    public ChunkGenerator generator()
    {
        return generator;
    }

    public WorldCreator generator(ChunkGenerator generator)
    {
        this.generator = generator;
        return this;
    }

    public World.Environment environment()
    {
        return environment;
    }

    public WorldCreator environment(World.Environment environment)
    {
        this.environment = environment;
        return this;
    }

    public boolean generateStructures()
    {
        return generateStructures;
    }

    public WorldCreator generateStructures(boolean generateStructures)
    {
        this.generateStructures = generateStructures;
        return this;
    }

    public World createWorld()
    {
        return Bukkit.createWorld(this);
    }
}
