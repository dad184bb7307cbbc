// Stand-in of the Paper server API.
package org.bukkit.entity;

import java.util.Locale;
import net.kyori.adventure.key.Key;

/**
 * Only these entries exist, and several map to a broader interface than Paper's. TRIDENT maps to
 * AbstractArrow where Paper names Trident, and PAINTING maps to Hanging where Paper names
 * Painting.
 */
public enum EntityType
{
    PLAYER(Player.class),
    ITEM(Item.class),
    ITEM_FRAME(ItemFrame.class),
    PAINTING(Hanging.class),
    FALLING_BLOCK(FallingBlock.class),
    LIGHTNING_BOLT(LightningStrike.class),
    ARROW(Arrow.class),
    SPECTRAL_ARROW(AbstractArrow.class),
    TRIDENT(AbstractArrow.class),
    SNOWBALL(Snowball.class),
    EGG(ThrowableProjectile.class),
    FIREBALL(Projectile.class),
    SMALL_FIREBALL(Projectile.class),
    DRAGON_FIREBALL(Projectile.class),
    WITHER_SKULL(Projectile.class),
    SHULKER_BULLET(Projectile.class),
    WIND_CHARGE(Projectile.class),
    BREEZE_WIND_CHARGE(Projectile.class),
    FIREWORK_ROCKET(Firework.class),
    EVOKER_FANGS(EvokerFangs.class),
    TNT(TNTPrimed.class),
    END_CRYSTAL(EnderCrystal.class),
    OAK_BOAT(Boat.class),
    INTERACTION(Interaction.class),
    BLOCK_DISPLAY(BlockDisplay.class),
    ITEM_DISPLAY(ItemDisplay.class),
    TEXT_DISPLAY(TextDisplay.class),
    VILLAGER(Villager.class),
    IRON_GOLEM(IronGolem.class),
    WOLF(Wolf.class),
    CAT(Tameable.class),
    PARROT(Tameable.class),
    HORSE(Tameable.class),
    DONKEY(Tameable.class),
    MULE(Tameable.class),
    SKELETON_HORSE(Tameable.class),
    ZOMBIE_HORSE(Tameable.class),
    CAMEL_HUSK(Tameable.class),
    OCELOT(Animals.class),
    PIG(Animals.class),
    GOAT(Animals.class),
    BEE(Animals.class),
    CHICKEN(Animals.class),
    BAT(Mob.class),
    PUFFERFISH(Creature.class),
    TROPICAL_FISH(Creature.class),
    SALMON(Creature.class),
    PILLAGER(Pillager.class),
    VINDICATOR(Raider.class),
    EVOKER(Raider.class),
    ILLUSIONER(Raider.class),
    WITCH(Raider.class),
    RAVAGER(Raider.class),
    ENDERMAN(Enderman.class),
    SLIME(Slime.class),
    MAGMA_CUBE(Slime.class),
    BLAZE(Monster.class),
    BOGGED(Monster.class),
    BREEZE(Monster.class),
    CAVE_SPIDER(Monster.class),
    CREAKING(Monster.class),
    CREEPER(Monster.class),
    DROWNED(Monster.class),
    ELDER_GUARDIAN(Monster.class),
    ENDERMITE(Monster.class),
    ENDER_DRAGON(Monster.class),
    GHAST(Monster.class),
    GIANT(Monster.class),
    GUARDIAN(Monster.class),
    HOGLIN(Monster.class),
    HUSK(Monster.class),
    PHANTOM(Monster.class),
    PIGLIN(Monster.class),
    PIGLIN_BRUTE(Monster.class),
    SHULKER(Monster.class),
    SILVERFISH(Monster.class),
    SKELETON(Monster.class),
    SPIDER(Monster.class),
    STRAY(Monster.class),
    VEX(Monster.class),
    WARDEN(Monster.class),
    WITHER(Monster.class),
    WITHER_SKELETON(Monster.class),
    ZOGLIN(Monster.class),
    ZOMBIE(Monster.class),
    ZOMBIE_NAUTILUS(Monster.class),
    ZOMBIE_VILLAGER(Monster.class),
    ZOMBIFIED_PIGLIN(Monster.class);

    private final Class<? extends Entity> clazz;

    EntityType(Class<? extends Entity> clazz)
    {
        this.clazz = clazz;
    }

    public Class<? extends Entity> getEntityClass()
    {
        return clazz;
    }

    public boolean isAlive()
    {
        return LivingEntity.class.isAssignableFrom(clazz);
    }

    public boolean isSpawnable()
    {
        return this != PLAYER;
    }

    public Key key()
    {
        return Key.key(Key.MINECRAFT_NAMESPACE, name().toLowerCase(Locale.ROOT));
    }
}
