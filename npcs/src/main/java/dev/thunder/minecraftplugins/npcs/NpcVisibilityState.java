/*
 * Tracks which viewers currently have each NPC shown and maps a wanted state to SHOW, UPDATE, HIDE
 * or NONE, dropping an NPC's entry once its viewer set empties so no empty sets stay.
 */
package dev.thunder.minecraftplugins.npcs;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Remembers, per NPC, which players currently see it, and turns a wanted visibility into the
 * packet action that gets there.
 */
final class NpcVisibilityState {
    private final Map<UUID, Set<UUID>> viewersByNpc = new HashMap<>();

    /**
     * Hidden to shown gives SHOW, shown to shown UPDATE, shown to hidden HIDE, hidden to hidden
     * NONE.
     */
    NpcVisibilityAction sync(UUID npc, UUID viewer, boolean shouldBeVisible) {
        Set<UUID> viewers = viewersByNpc.computeIfAbsent(npc, ignored -> new HashSet<>());
        boolean visible = viewers.contains(viewer);
        if (shouldBeVisible) {
            viewers.add(viewer);
            return visible ? NpcVisibilityAction.UPDATE : NpcVisibilityAction.SHOW;
        }
        viewers.remove(viewer);
        if (viewers.isEmpty()) {
            viewersByNpc.remove(npc);
        }
        return visible ? NpcVisibilityAction.HIDE : NpcVisibilityAction.NONE;
    }

    boolean visible(UUID npc, UUID viewer) {
        Set<UUID> viewers = viewersByNpc.get(npc);
        return viewers != null && viewers.contains(viewer);
    }

    /**
     * A copy, so callers may sync while iterating.
     */
    Collection<UUID> viewers(UUID npc) {
        Set<UUID> viewers = viewersByNpc.get(npc);
        return viewers == null ? List.of() : List.copyOf(viewers);
    }

    void removeNpc(UUID npc) {
        viewersByNpc.remove(npc);
    }

    void removeViewer(UUID viewer) {
        // An NPC's entry is dropped only when this viewer was in its set and was the last one.
        viewersByNpc.values().removeIf(viewers -> viewers.remove(viewer) && viewers.isEmpty());
    }
}
