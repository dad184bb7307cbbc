// Stand-in of the Paper server API.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Directional;

public interface Bed extends Directional
{
    Part getPart();

    void setPart(Part part);

    enum Part
    {
        HEAD,
        FOOT
    }
}
