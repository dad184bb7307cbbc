// Stand-in of the Paper server API.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

public interface TextDisplay extends Display
{
    void text(Component text);

    void setSeeThrough(boolean enable);

    void setShadowed(boolean shadow);
}
