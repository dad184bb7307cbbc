// Stand-in of the Paper server API.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Waterlogged;

/** A chest's data: its type says whether it is one half of a double chest, and which. */
public interface Chest extends Directional, Waterlogged
{
    Type getType();

    void setType(Type type);

    enum Type
    {
        SINGLE,
        LEFT,
        RIGHT
    }
}
