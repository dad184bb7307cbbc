/*
 * Holds what a spawn needs; fakePlayer() depends only on the appearance being FAKE_PLAYER.
 */
package dev.thunder.minecraftplugins.bodyguard;

import org.bukkit.entity.EntityType;

public record BodyguardSpawnRequest(EntityType controllerType, BodyguardAppearance appearance, String displayType) {
    public boolean fakePlayer() {
        return appearance == BodyguardAppearance.FAKE_PLAYER;
    }
}
