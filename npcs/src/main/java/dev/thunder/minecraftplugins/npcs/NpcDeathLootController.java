/*
 * Replaces a registered NPC's death drops with planned loot and sets its dropped experience to
 * zero, at most once per event.
 */
package dev.thunder.minecraftplugins.npcs;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.random.RandomGenerator;

import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;

final class NpcDeathLootController {
    private final NpcRegistry registry;
    private final NpcLootPlanner lootPlanner;
    private final Set<EntityDeathEvent> processedEvents = Collections.newSetFromMap(new WeakHashMap<>());

    NpcDeathLootController(NpcRegistry registry, NpcLootPlanner lootPlanner) {
        this.registry = registry;
        this.lootPlanner = lootPlanner;
    }

    boolean applyLimitedDrops(EntityDeathEvent event, RandomGenerator random) {
        Optional<NpcRecord> record = registry.record(event.getEntity().getUniqueId());
        // Weak keys let finished events be collected. A false return from add means this event was
        // already handled, so a repeat call changes nothing and returns false.
        if (record.isEmpty() || !processedEvents.add(event)) {
            return false;
        }

        List<ItemStack> plannedDrops = lootPlanner.planDrops(record.orElseThrow(), random);
        event.getDrops().clear();
        event.getDrops().addAll(plannedDrops);
        event.setDroppedExp(0);
        return true;
    }
}
