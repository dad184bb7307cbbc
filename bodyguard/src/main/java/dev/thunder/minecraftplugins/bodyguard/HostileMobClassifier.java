/*
 * Decides whether an entity counts as hostile for guards. Anything that implements Bukkit's Enemy
 * interface or appears in the settings' extra hostile types is hostile; otherwise only the fixed
 * list of types in the switch is, and every other type gives false.
 */
package dev.thunder.minecraftplugins.bodyguard;

import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

public final class HostileMobClassifier {
  public boolean isHostile(Entity entity, BodyguardSettings settings) {
    EntityType type = entity.getType();
    if (entity instanceof Enemy || settings.additionalHostileTypes().contains(type)) {
      return true;
    }

    return switch (type) {
      case BLAZE,
          CAVE_SPIDER,
          CREEPER,
          DROWNED,
          ELDER_GUARDIAN,
          ENDERMITE,
          EVOKER,
          GHAST,
          GIANT,
          GUARDIAN,
          HOGLIN,
          HUSK,
          MAGMA_CUBE,
          PHANTOM,
          PIGLIN_BRUTE,
          PILLAGER,
          RAVAGER,
          SHULKER,
          SILVERFISH,
          SKELETON,
          SLIME,
          SPIDER,
          STRAY,
          VEX,
          VINDICATOR,
          WARDEN,
          WITCH,
          WITHER,
          WITHER_SKELETON,
          ZOGLIN,
          ZOMBIE,
          ZOMBIE_VILLAGER -> true;
      default -> false;
    };
  }
}
