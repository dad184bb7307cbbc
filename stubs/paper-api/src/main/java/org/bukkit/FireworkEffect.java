// Stand-in of the Paper server API.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

public final class FireworkEffect
{
    private final boolean trail;
    private final List<Color> colors;
    private final List<Color> fadeColors;
    private final Type type;

    private FireworkEffect(boolean trail, List<Color> colors, List<Color> fadeColors, Type type)
    {
        this.trail = trail;
        this.colors = List.copyOf(colors);
        this.fadeColors = List.copyOf(fadeColors);
        this.type = type;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public boolean hasTrail()
    {
        return trail;
    }

    public List<Color> getColors()
    {
        return colors;
    }

    public List<Color> getFadeColors()
    {
        return fadeColors;
    }

    public Type getType()
    {
        return type;
    }

    public enum Type
    {
        BALL_LARGE;
    }

    public static final class Builder
    {
        private boolean trail;
        private final List<Color> colors = new ArrayList<>();
        private final List<Color> fadeColors = new ArrayList<>();
        /**
         * Null until with() is called; Bukkit's builder starts at Type.BALL, which this stub
         * lacks.
         */
        private Type type;

        Builder()
        {
        }

        /**
         * Bukkit rejects a null type here; this stub stores it.
         */
        public Builder with(Type type)
        {
            this.type = type;
            return this;
        }

        public Builder withColor(Color... colors)
        {
            this.colors.addAll(List.of(colors));
            return this;
        }

        public Builder withFade(Color... colors)
        {
            fadeColors.addAll(List.of(colors));
            return this;
        }

        public Builder trail(boolean trail)
        {
            this.trail = trail;
            return this;
        }

        public FireworkEffect build()
        {
            if(colors.isEmpty())
            {
                throw new IllegalStateException("Cannot make FireworkEffect without any color");
            }
            return new FireworkEffect(trail, colors, fadeColors, type);
        }
    }
}
