// Stand-in of the Paper server API.
package org.bukkit;

public interface Sound extends Keyed
{
    /**
     * Each constant in this stub is a record with a fixed key, and only this short list exists,
     * unlike Paper, where each Sound constant is looked up in the server's registry and hundreds
     * are declared.
     */
    Sound BLOCK_AMETHYST_BLOCK_CHIME = new Constant("BLOCK_AMETHYST_BLOCK_CHIME", NamespacedKey.minecraft("block.amethyst_block.chime"));
    Sound BLOCK_ANVIL_LAND = new Constant("BLOCK_ANVIL_LAND", NamespacedKey.minecraft("block.anvil.land"));
    Sound BLOCK_ANVIL_PLACE = new Constant("BLOCK_ANVIL_PLACE", NamespacedKey.minecraft("block.anvil.place"));
    Sound BLOCK_ANVIL_USE = new Constant("BLOCK_ANVIL_USE", NamespacedKey.minecraft("block.anvil.use"));
    Sound BLOCK_BARREL_CLOSE = new Constant("BLOCK_BARREL_CLOSE", NamespacedKey.minecraft("block.barrel.close"));
    Sound BLOCK_BARREL_OPEN = new Constant("BLOCK_BARREL_OPEN", NamespacedKey.minecraft("block.barrel.open"));
    Sound BLOCK_BEACON_ACTIVATE = new Constant("BLOCK_BEACON_ACTIVATE", NamespacedKey.minecraft("block.beacon.activate"));
    Sound BLOCK_BEACON_AMBIENT = new Constant("BLOCK_BEACON_AMBIENT", NamespacedKey.minecraft("block.beacon.ambient"));
    Sound BLOCK_BELL_USE = new Constant("BLOCK_BELL_USE", NamespacedKey.minecraft("block.bell.use"));
    Sound BLOCK_BUBBLE_COLUMN_UPWARDS_AMBIENT = new Constant("BLOCK_BUBBLE_COLUMN_UPWARDS_AMBIENT", NamespacedKey.minecraft("block.bubble_column.upwards_ambient"));
    Sound BLOCK_BUBBLE_COLUMN_WHIRLPOOL_AMBIENT = new Constant("BLOCK_BUBBLE_COLUMN_WHIRLPOOL_AMBIENT", NamespacedKey.minecraft("block.bubble_column.whirlpool_ambient"));
    Sound BLOCK_CHAIN_STEP = new Constant("BLOCK_CHAIN_STEP", NamespacedKey.minecraft("block.chain.step"));
    Sound BLOCK_CONDUIT_AMBIENT = new Constant("BLOCK_CONDUIT_AMBIENT", NamespacedKey.minecraft("block.conduit.ambient"));
    Sound BLOCK_CONDUIT_AMBIENT_SHORT = new Constant("BLOCK_CONDUIT_AMBIENT_SHORT", NamespacedKey.minecraft("block.conduit.ambient.short"));
    Sound BLOCK_FIRE_AMBIENT = new Constant("BLOCK_FIRE_AMBIENT", NamespacedKey.minecraft("block.fire.ambient"));
    Sound BLOCK_FIRE_EXTINGUISH = new Constant("BLOCK_FIRE_EXTINGUISH", NamespacedKey.minecraft("block.fire.extinguish"));
    Sound BLOCK_GRASS_BREAK = new Constant("BLOCK_GRASS_BREAK", NamespacedKey.minecraft("block.grass.break"));
    Sound BLOCK_GRAVEL_PLACE = new Constant("BLOCK_GRAVEL_PLACE", NamespacedKey.minecraft("block.gravel.place"));
    Sound BLOCK_GRINDSTONE_USE = new Constant("BLOCK_GRINDSTONE_USE", NamespacedKey.minecraft("block.grindstone.use"));
    Sound BLOCK_HEAVY_CORE_STEP = new Constant("BLOCK_HEAVY_CORE_STEP", NamespacedKey.minecraft("block.heavy_core.step"));
    Sound BLOCK_IRON_DOOR_CLOSE = new Constant("BLOCK_IRON_DOOR_CLOSE", NamespacedKey.minecraft("block.iron_door.close"));
    Sound BLOCK_NOTE_BLOCK_BASEDRUM = new Constant("BLOCK_NOTE_BLOCK_BASEDRUM", NamespacedKey.minecraft("block.note_block.basedrum"));
    Sound BLOCK_NOTE_BLOCK_BASS = new Constant("BLOCK_NOTE_BLOCK_BASS", NamespacedKey.minecraft("block.note_block.bass"));
    Sound BLOCK_NOTE_BLOCK_BIT = new Constant("BLOCK_NOTE_BLOCK_BIT", NamespacedKey.minecraft("block.note_block.bit"));
    Sound BLOCK_NOTE_BLOCK_CHIME = new Constant("BLOCK_NOTE_BLOCK_CHIME", NamespacedKey.minecraft("block.note_block.chime"));
    Sound BLOCK_NOTE_BLOCK_PLING = new Constant("BLOCK_NOTE_BLOCK_PLING", NamespacedKey.minecraft("block.note_block.pling"));
    Sound BLOCK_PISTON_CONTRACT = new Constant("BLOCK_PISTON_CONTRACT", NamespacedKey.minecraft("block.piston.contract"));
    Sound BLOCK_PISTON_EXTEND = new Constant("BLOCK_PISTON_EXTEND", NamespacedKey.minecraft("block.piston.extend"));
    Sound BLOCK_REDSTONE_TORCH_BURNOUT = new Constant("BLOCK_REDSTONE_TORCH_BURNOUT", NamespacedKey.minecraft("block.redstone_torch.burnout"));
    Sound BLOCK_WOODEN_DOOR_CLOSE = new Constant("BLOCK_WOODEN_DOOR_CLOSE", NamespacedKey.minecraft("block.wooden_door.close"));
    Sound BLOCK_WOODEN_TRAPDOOR_CLOSE = new Constant("BLOCK_WOODEN_TRAPDOOR_CLOSE", NamespacedKey.minecraft("block.wooden_trapdoor.close"));
    Sound BLOCK_WOODEN_TRAPDOOR_OPEN = new Constant("BLOCK_WOODEN_TRAPDOOR_OPEN", NamespacedKey.minecraft("block.wooden_trapdoor.open"));
    Sound BLOCK_WOOD_BREAK = new Constant("BLOCK_WOOD_BREAK", NamespacedKey.minecraft("block.wood.break"));
    Sound BLOCK_WOOD_PLACE = new Constant("BLOCK_WOOD_PLACE", NamespacedKey.minecraft("block.wood.place"));
    Sound BLOCK_WOOL_BREAK = new Constant("BLOCK_WOOL_BREAK", NamespacedKey.minecraft("block.wool.break"));
    Sound BLOCK_WOOL_HIT = new Constant("BLOCK_WOOL_HIT", NamespacedKey.minecraft("block.wool.hit"));
    Sound ENTITY_ARROW_SHOOT = new Constant("ENTITY_ARROW_SHOOT", NamespacedKey.minecraft("entity.arrow.shoot"));
    Sound ENTITY_BEE_LOOP_AGGRESSIVE = new Constant("ENTITY_BEE_LOOP_AGGRESSIVE", NamespacedKey.minecraft("entity.bee.loop_aggressive"));
    Sound ENTITY_BOAT_PADDLE_WATER = new Constant("ENTITY_BOAT_PADDLE_WATER", NamespacedKey.minecraft("entity.boat.paddle_water"));
    Sound ENTITY_BREEZE_WHIRL = new Constant("ENTITY_BREEZE_WHIRL", NamespacedKey.minecraft("entity.breeze.whirl"));
    Sound ENTITY_CHICKEN_EGG = new Constant("ENTITY_CHICKEN_EGG", NamespacedKey.minecraft("entity.chicken.egg"));
    Sound ENTITY_ENDERMAN_TELEPORT = new Constant("ENTITY_ENDERMAN_TELEPORT", NamespacedKey.minecraft("entity.enderman.teleport"));
    Sound ENTITY_FIREWORK_ROCKET_BLAST = new Constant("ENTITY_FIREWORK_ROCKET_BLAST", NamespacedKey.minecraft("entity.firework_rocket.blast"));
    Sound ENTITY_FIREWORK_ROCKET_LAUNCH = new Constant("ENTITY_FIREWORK_ROCKET_LAUNCH", NamespacedKey.minecraft("entity.firework_rocket.launch"));
    Sound ENTITY_GENERIC_EXPLODE = new Constant("ENTITY_GENERIC_EXPLODE", NamespacedKey.minecraft("entity.generic.explode"));
    Sound ENTITY_GENERIC_SPLASH = new Constant("ENTITY_GENERIC_SPLASH", NamespacedKey.minecraft("entity.generic.splash"));
    Sound ENTITY_GHAST_SCREAM = new Constant("ENTITY_GHAST_SCREAM", NamespacedKey.minecraft("entity.ghast.scream"));
    Sound ENTITY_ITEM_PICKUP = new Constant("ENTITY_ITEM_PICKUP", NamespacedKey.minecraft("entity.item.pickup"));
    Sound ENTITY_PLAYER_ATTACK_CRIT = new Constant("ENTITY_PLAYER_ATTACK_CRIT", NamespacedKey.minecraft("entity.player.attack.crit"));
    Sound ENTITY_PLAYER_LEVELUP = new Constant("ENTITY_PLAYER_LEVELUP", NamespacedKey.minecraft("entity.player.levelup"));
    Sound ENTITY_SHEEP_SHEAR = new Constant("ENTITY_SHEEP_SHEAR", NamespacedKey.minecraft("entity.sheep.shear"));
    Sound ENTITY_TNT_PRIMED = new Constant("ENTITY_TNT_PRIMED", NamespacedKey.minecraft("entity.tnt.primed"));
    Sound ENTITY_VILLAGER_AMBIENT = new Constant("ENTITY_VILLAGER_AMBIENT", NamespacedKey.minecraft("entity.villager.ambient"));
    Sound ENTITY_VILLAGER_NO = new Constant("ENTITY_VILLAGER_NO", NamespacedKey.minecraft("entity.villager.no"));
    Sound ENTITY_WITHER_SHOOT = new Constant("ENTITY_WITHER_SHOOT", NamespacedKey.minecraft("entity.wither.shoot"));
    Sound ITEM_ARMOR_EQUIP_CHAIN = new Constant("ITEM_ARMOR_EQUIP_CHAIN", NamespacedKey.minecraft("item.armor.equip_chain"));
    Sound ITEM_TOTEM_USE = new Constant("ITEM_TOTEM_USE", NamespacedKey.minecraft("item.totem.use"));
    Sound UI_TOAST_CHALLENGE_COMPLETE = new Constant("UI_TOAST_CHALLENGE_COMPLETE", NamespacedKey.minecraft("ui.toast.challenge_complete"));
    Sound UI_TOAST_IN = new Constant("UI_TOAST_IN", NamespacedKey.minecraft("ui.toast.in"));

    /**
     * The stand-in's sound: a name and the key the registry finds it by.
     */
    record Constant(String name, NamespacedKey getKey) implements Sound
    {
        @Override
        public String toString()
        {
            return name;
        }
    }
}
