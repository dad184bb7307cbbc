// Stand-in of the Paper server API.
package net.minecraft.world.entity.ai;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.schedule.Activity;

/** Holder of a mob's memories (value and time to live in ticks) and its active activity. */
public class Brain<E>
{
    private final Map<MemoryModuleType<?>, Object> memories = new HashMap<>();
    private final Map<MemoryModuleType<?>, Long> expiries = new HashMap<>();
    private Activity activity = Activity.IDLE;

    public <U> void setMemoryWithExpiry(MemoryModuleType<U> type, U value, long ttl)
    {
        memories.put(type, value);
        expiries.put(type, ttl);
    }

    public void eraseMemory(MemoryModuleType<?> type)
    {
        memories.remove(type);
        expiries.remove(type);
    }

    public void setActiveActivityIfPossible(Activity activity)
    {
        this.activity = activity;
    }
}
