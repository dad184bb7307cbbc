// Stand-in of the Paper server API.
package org.bukkit;

public final class Color
{
    public static final Color WHITE = fromRGB(0xFFFFFF);
    public static final Color AQUA = fromRGB(0x00FFFF);
    public static final Color LIME = fromRGB(0x00FF00);

    private final int rgb;

    private Color(int rgb)
    {
        this.rgb = rgb;
    }

    public static Color fromRGB(int rgb)
    {
        // High bits are masked off here; Bukkit's fromRGB throws IllegalArgumentException for
        // them.
        return new Color(rgb & 0xFFFFFF);
    }

    public int asRGB()
    {
        return rgb;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof Color that && rgb == that.rgb;
    }

    @Override
    public int hashCode()
    {
        return rgb;
    }

    @Override
    public String toString()
    {
        return "Color:[rgb0x" + Integer.toHexString(rgb).toUpperCase() + "]";
    }
}
