// Stand-in of the Paper server API.
package org.bukkit.generator.structure;

import org.bukkit.util.BoundingBox;

public interface GeneratedStructure
{
    Structure getStructure();

    BoundingBox getBoundingBox();
}
