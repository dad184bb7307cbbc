/*
 * Maps a mob type to namespaced sound keys, as plain strings, for its idle noise and for its
 * attack. Any type not listed falls back to zombie sounds. A null type throws
 * NullPointerException, because these switches have no null case.
 */
package dev.thunder.minecraftplugins.justaprankbro;

import org.bukkit.entity.EntityType;

final class KidnapMobSounds {

    private KidnapMobSounds() {
    }

    /**
     * Creepers use the fuse "primed" sound and slimes a squish instead of an ambient key. Spider
     * and cave spider share one key.
     */
    static String ambient(EntityType type) {
        return switch (type) {
            case ZOMBIE -> "minecraft:entity.zombie.ambient";
            case HUSK -> "minecraft:entity.husk.ambient";
            case DROWNED -> "minecraft:entity.drowned.ambient";
            case SKELETON -> "minecraft:entity.skeleton.ambient";
            case CREEPER -> "minecraft:entity.creeper.primed";
            case SPIDER, CAVE_SPIDER -> "minecraft:entity.spider.ambient";
            case ENDERMAN -> "minecraft:entity.enderman.ambient";
            case WITCH -> "minecraft:entity.witch.ambient";
            case BLAZE -> "minecraft:entity.blaze.ambient";
            case SLIME -> "minecraft:entity.slime.squish";
            case PILLAGER -> "minecraft:entity.pillager.ambient";
            case VINDICATOR -> "minecraft:entity.vindicator.ambient";
            default -> "minecraft:entity.zombie.ambient";
        };
    }

    /**
     * Most types return their hurt sound as the attack sound. Slime is the only case that returns
     * a dedicated attack key.
     */
    static String attack(EntityType type) {
        return switch (type) {
            case ZOMBIE -> "minecraft:entity.zombie.hurt";
            case HUSK -> "minecraft:entity.husk.hurt";
            case DROWNED -> "minecraft:entity.drowned.hurt";
            case SKELETON -> "minecraft:entity.skeleton.hurt";
            case CREEPER -> "minecraft:entity.creeper.hurt";
            case SPIDER, CAVE_SPIDER -> "minecraft:entity.spider.hurt";
            case ENDERMAN -> "minecraft:entity.enderman.hurt";
            case WITCH -> "minecraft:entity.witch.hurt";
            case BLAZE -> "minecraft:entity.blaze.hurt";
            case SLIME -> "minecraft:entity.slime.attack";
            case PILLAGER -> "minecraft:entity.pillager.hurt";
            case VINDICATOR -> "minecraft:entity.vindicator.hurt";
            default -> "minecraft:entity.zombie.hurt";
        };
    }
}
