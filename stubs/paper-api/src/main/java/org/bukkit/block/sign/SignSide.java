// Stand-in of the Paper server API.
package org.bukkit.block.sign;

import java.util.List;

import net.kyori.adventure.text.Component;
import org.bukkit.DyeColor;

public interface SignSide
{
    List<Component> lines();

    Component line(int index);

    void line(int index, Component line);

    boolean isGlowingText();

    void setGlowingText(boolean glowing);

    DyeColor getColor();

    void setColor(DyeColor color);
}
