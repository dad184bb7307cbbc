/*
 * Captures a block's tile-state data as Base64-encoded YAML and later writes it back onto a block.
 * encode picks one branch by the state's interface, stores a kind tag plus that kind's fields, and
 * returns an empty string for states it does not handle. apply restores fields only when the
 * block's current state has the same interface and the stored kind matches, so a block that has
 * since become something else is left alone. combine, before, after and selected pack a before and
 * an after snapshot into one string and pull either half back out.
 */
package dev.thunder.minecraftplugins.blockledger;

import io.papermc.paper.block.TileStateInventoryHolder;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import org.bukkit.DyeColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Banner;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.BrushableBlock;
import org.bukkit.block.Container;
import org.bukkit.block.Crafter;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.block.DecoratedPot;
import org.bukkit.block.Jukebox;
import org.bukkit.block.Lectern;
import org.bukkit.block.Sign;
import org.bukkit.block.Skull;
import org.bukkit.block.TrialSpawner;
import org.bukkit.block.Vault;
import org.bukkit.block.banner.Pattern;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;

public final class TileStateSnapshotCodec {
    private static final String EMPTY = "";
    /**
     * Base64 output has no newlines or hyphens, so this marker cannot occur inside an encoded
     * snapshot, and its first occurrence is the boundary.
     */
    private static final String SEPARATOR = "\n--blockledger-after--\n";
    /**
     * Converts Adventure components to and from JSON text for sign lines and skull names.
     */
    private static final GsonComponentSerializer GSON = GsonComponentSerializer.gson();

    private TileStateSnapshotCodec() {
    }

    /**
     * Null halves become empty, so combine(null, "B") gives the separator followed by "B".
     */
    public static String combine(String before, String after) {
        return nullToEmpty(before) + SEPARATOR + nullToEmpty(after);
    }

    /**
     * Text without the separator is treated entirely as the before snapshot, and blank or null
     * input gives "". For example, "A" + SEPARATOR + "B" yields "A".
     */
    public static String before(String combined) {
        if (combined == null || combined.isBlank()) {
            return "";
        }
        int index = combined.indexOf(SEPARATOR);
        return index < 0 ? combined : combined.substring(0, index);
    }

    /**
     * Mirror of before, but text without the separator has no after part and gives "".
     */
    public static String after(String combined) {
        if (combined == null || combined.isBlank()) {
            return "";
        }
        int index = combined.indexOf(SEPARATOR);
        return index < 0 ? "" : combined.substring(index + SEPARATOR.length());
    }

    public static String selected(String combined, boolean restore) {
        return restore ? after(combined) : before(combined);
    }

    public static String encode(Block block) {
        return encode(block.getState());
    }

    public static String encode(BlockState state) {
        YamlConfiguration yaml = new YamlConfiguration();
        // Branches are tried in order and the first match wins, so a Container never reaches a
        // later branch; apply tests them in the same order.
        if (state instanceof Container container) {
            yaml.set("kind", "container");
            yaml.set("contents", container.getSnapshotInventory().getContents());
            if (state instanceof Crafter crafter) {
                yaml.set("crafter.crafting-ticks", crafter.getCraftingTicks());
                yaml.set("crafter.triggered", crafter.isTriggered());
                // Records the disabled flag of each of the nine grid slots, 0 to 8, under
                // crafter.disabled.N.
                for (int slot = 0; slot < 9; slot++) {
                    yaml.set("crafter.disabled." + slot, crafter.isSlotDisabled(slot));
                }
            }
        } else if (state instanceof Sign sign) {
            yaml.set("kind", "sign");
            yaml.set("waxed", sign.isWaxed());
            writeSignSide(yaml, "front", sign.getSide(Side.FRONT));
            writeSignSide(yaml, "back", sign.getSide(Side.BACK));
        } else if (state instanceof TileStateInventoryHolder holder) {
            yaml.set("kind", "tile-inventory");
            yaml.set("contents", holder.getSnapshotInventory().getContents());
            if (state instanceof Jukebox jukebox) {
                yaml.set("jukebox.record", jukebox.getRecord());
            }
            if (state instanceof Lectern lectern) {
                yaml.set("lectern.page", lectern.getPage());
            }
        } else if (state instanceof DecoratedPot pot) {
            yaml.set("kind", "decorated-pot");
            for (DecoratedPot.Side side : DecoratedPot.Side.values()) {
                // Stores each side's sherd as a Material name, which apply resolves with
                // Material.matchMaterial.
                yaml.set("sherds." + side.name(), pot.getSherd(side).name());
            }
        } else if (state instanceof BrushableBlock brushable) {
            yaml.set("kind", "brushable");
            yaml.set("item", brushable.getItem());
        } else if (state instanceof Banner banner) {
            yaml.set("kind", "banner");
            yaml.set("base-color", banner.getBaseColor().name());
            yaml.set("patterns", banner.getPatterns());
        } else if (state instanceof Skull skull) {
            yaml.set("kind", "skull");
            // A missing name or sound is stored as "". apply treats "" as absent and keeps the
            // skull's current value.
            yaml.set("custom-name", skull.customName() == null ? EMPTY : GSON.serialize(skull.customName()));
            yaml.set("sound", skull.getNoteBlockSound() == null ? EMPTY : skull.getNoteBlockSound().asString());
        } else if (state instanceof CreatureSpawner spawner) {
            yaml.set("kind", "spawner");
            yaml.set("creature", spawner.getSpawnedType() == null ? EMPTY : spawner.getSpawnedType().name());
        } else if (state instanceof Vault vault) {
            yaml.set("kind", "vault");
            yaml.set("activation-range", vault.getActivationRange());
            yaml.set("deactivation-range", vault.getDeactivationRange());
            yaml.set("key-item", vault.getKeyItem());
            yaml.set("displayed-item", vault.getDisplayedItem());
        } else if (state instanceof TrialSpawner trialSpawner) {
            yaml.set("kind", "trial-spawner");
            yaml.set("cooldown-end", trialSpawner.getCooldownEnd());
            yaml.set("next-spawn-attempt", trialSpawner.getNextSpawnAttempt());
            yaml.set("cooldown-length", trialSpawner.getCooldownLength());
            yaml.set("required-player-range", trialSpawner.getRequiredPlayerRange());
            yaml.set("ominous", trialSpawner.isOminous());
        } else {
            // Unsupported states give "", which apply ignores.
            return EMPTY;
        }
        // The YAML text is UTF-8 encoded and then Base64 encoded, giving a single-line string.
        return Base64.getEncoder().encodeToString(yaml.saveToString().getBytes(StandardCharsets.UTF_8));
    }

    public static void apply(Block block, String encoded) {
        if (encoded == null || encoded.isBlank()) {
            return;
        }
        YamlConfiguration yaml = new YamlConfiguration();
        // Any Base64 or YAML error abandons the restore without touching the block.
        try {
            yaml.loadFromString(new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            return;
        }
        BlockState state = block.getState();
        String kind = yaml.getString("kind", EMPTY);
        // The state's interface and the stored kind must both agree. A mismatch, such as sign data
        // applied to what is now a chest, falls through every branch and changes nothing.
        if (state instanceof Container container && kind.equals("container")) {
            // The stored contents come back as a list, and a missing key gives an empty array.
            ItemStack[] contents = yaml.getList("contents", List.<ItemStack>of()).toArray(ItemStack[]::new);
            container.getSnapshotInventory().setContents(contents);
            if (container instanceof Crafter crafter) {
                // Each setter uses the block's current value as its default, so keys absent from
                // the snapshot leave those properties unchanged.
                crafter.setCraftingTicks(yaml.getInt("crafter.crafting-ticks", crafter.getCraftingTicks()));
                crafter.setTriggered(yaml.getBoolean("crafter.triggered", crafter.isTriggered()));
                for (int slot = 0; slot < 9; slot++) {
                    crafter.setSlotDisabled(slot, yaml.getBoolean("crafter.disabled." + slot, crafter.isSlotDisabled(slot)));
                }
            }
            // update(true, false) forces the write even if the block's type changed since
            // getState, and it suppresses physics. Without it, the edits would stay on the
            // BlockState copy.
            container.update(true, false);
        } else if (state instanceof Sign sign && kind.equals("sign")) {
            sign.setWaxed(yaml.getBoolean("waxed", sign.isWaxed()));
            readSignSide(yaml, "front", sign.getSide(Side.FRONT));
            readSignSide(yaml, "back", sign.getSide(Side.BACK));
            sign.update(true, false);
        } else if (state instanceof TileStateInventoryHolder holder && kind.equals("tile-inventory")) {
            ItemStack[] contents = yaml.getList("contents", List.<ItemStack>of()).toArray(ItemStack[]::new);
            holder.getSnapshotInventory().setContents(contents);
            if (state instanceof Jukebox jukebox) {
                // Only an ItemStack value replaces the record; an absent key leaves the jukebox's
                // current record in place.
                Object record = yaml.get("jukebox.record");
                if (record instanceof ItemStack itemStack) {
                    jukebox.setRecord(itemStack);
                }
            }
            if (state instanceof Lectern lectern) {
                lectern.setPage(yaml.getInt("lectern.page", lectern.getPage()));
            }
            state.update(true, false);
        } else if (state instanceof DecoratedPot pot && kind.equals("decorated-pot")) {
            for (DecoratedPot.Side side : DecoratedPot.Side.values()) {
                // Names that match no material leave that side's sherd unchanged.
                Material material = Material.matchMaterial(yaml.getString("sherds." + side.name(), EMPTY));
                if (material != null) {
                    pot.setSherd(side, material);
                }
            }
            pot.update(true, false);
        } else if (state instanceof BrushableBlock brushable && kind.equals("brushable")) {
            Object item = yaml.get("item");
            if (item instanceof ItemStack itemStack) {
                brushable.setItem(itemStack);
            }
            brushable.update(true, false);
        } else if (state instanceof Banner banner && kind.equals("banner")) {
            // An unknown colour name is caught and ignored, keeping the current base colour.
            String color = yaml.getString("base-color", EMPTY);
            if (!color.isBlank()) {
                try {
                    banner.setBaseColor(DyeColor.valueOf(color));
                } catch (IllegalArgumentException ignored) {
                }
            }
            // The pattern list is replaced as a whole. Entries that did not load as Pattern
            // objects are dropped, and a missing key clears every pattern.
            banner.setPatterns(yaml.getList("patterns", List.of()).stream()
                    .filter(Pattern.class::isInstance)
                    .map(Pattern.class::cast)
                    .toList());
            banner.update(true, false);
        } else if (state instanceof Skull skull && kind.equals("skull")) {
            String customName = yaml.getString("custom-name", EMPTY);
            if (!customName.isBlank()) {
                skull.customName(GSON.deserialize(customName));
            }
            String sound = yaml.getString("sound", EMPTY);
            if (!sound.isBlank()) {
                skull.setNoteBlockSound(NamespacedKey.fromString(sound));
            }
            skull.update(true, false);
        } else if (state instanceof CreatureSpawner spawner && kind.equals("spawner")) {
            // The default is the spawner's current type name, or "" if it has none.
            // EntityType.valueOf("") throws, the exception is caught, and the type stays as it is.
            // A stored "ZOMBIE" sets zombies.
            String creature = yaml.getString("creature", spawner.getSpawnedType() == null ? EMPTY : spawner.getSpawnedType().name());
            try {
                spawner.setSpawnedType(EntityType.valueOf(creature));
            } catch (IllegalArgumentException ignored) {
            }
            spawner.update(true, false);
        } else if (state instanceof Vault vault && kind.equals("vault")) {
            // Missing keys fall back to the vault's current values.
            vault.setActivationRange(yaml.getDouble("activation-range", vault.getActivationRange()));
            vault.setDeactivationRange(yaml.getDouble("deactivation-range", vault.getDeactivationRange()));
            Object keyItem = yaml.get("key-item");
            if (keyItem instanceof ItemStack itemStack) {
                vault.setKeyItem(itemStack);
            }
            Object displayedItem = yaml.get("displayed-item");
            if (displayedItem instanceof ItemStack displayedStack) {
                vault.setDisplayedItem(displayedStack);
            }
            vault.update(true, false);
        } else if (state instanceof TrialSpawner trialSpawner && kind.equals("trial-spawner")) {
            // Every trial spawner field defaults to its current value, so a partial snapshot
            // changes only the keys it contains.
            trialSpawner.setCooldownEnd(yaml.getLong("cooldown-end", trialSpawner.getCooldownEnd()));
            trialSpawner.setNextSpawnAttempt(yaml.getLong("next-spawn-attempt", trialSpawner.getNextSpawnAttempt()));
            trialSpawner.setCooldownLength(yaml.getInt("cooldown-length", trialSpawner.getCooldownLength()));
            trialSpawner.setRequiredPlayerRange(yaml.getInt("required-player-range", trialSpawner.getRequiredPlayerRange()));
            trialSpawner.setOminous(yaml.getBoolean("ominous", trialSpawner.isOminous()));
            trialSpawner.update(true, false);
        }
    }

    private static void writeSignSide(YamlConfiguration yaml, String path, SignSide side) {
        // Each line is stored as component JSON so its styling survives, and the text colour is
        // stored by DyeColor name.
        yaml.set(path + ".lines", side.lines().stream().map(GSON::serialize).toList());
        yaml.set(path + ".glowing", side.isGlowingText());
        yaml.set(path + ".color", side.getColor().name());
    }

    private static void readSignSide(YamlConfiguration yaml, String path, SignSide side) {
        // At most four stored lines are applied; if fewer were stored, the remaining lines keep
        // their current text.
        List<String> lines = yaml.getStringList(path + ".lines");
        for (int index = 0; index < Math.min(4, lines.size()); index++) {
            side.line(index, GSON.deserialize(lines.get(index)));
        }
        side.setGlowingText(yaml.getBoolean(path + ".glowing", side.isGlowingText()));
        String color = yaml.getString(path + ".color", EMPTY);
        // An unrecognised colour name is ignored rather than failing the whole restore.
        if (!color.isBlank()) {
            try {
                side.setColor(DyeColor.valueOf(color));
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    private static String nullToEmpty(String value) {
        return value == null ? EMPTY : value;
    }
}
