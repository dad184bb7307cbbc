// Stand-in of the Paper server API.
package org.bukkit.entity.memory;

import org.bukkit.Location;

/**
 * Holds only a name; the real key also records the value's class.
 */
public final class MemoryKey<T>
{
    public static final MemoryKey<Location> HOME = new MemoryKey<>("home");
    public static final MemoryKey<Location> JOB_SITE = new MemoryKey<>("job_site");
    public static final MemoryKey<Location> MEETING_POINT = new MemoryKey<>("meeting_point");
    public static final MemoryKey<Boolean> IS_PANICKING = new MemoryKey<>("is_panicking");
    public static final MemoryKey<Boolean> DANGER_DETECTED_RECENTLY = new MemoryKey<>("danger_detected_recently");

    private final String name;

    private MemoryKey(String name)
    {
        this.name = name;
    }

    @Override
    public String toString()
    {
        return "minecraft:" + name;
    }
}
