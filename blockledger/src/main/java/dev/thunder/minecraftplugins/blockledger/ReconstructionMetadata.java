/*
 * Encodes actor, scene and hint records for reconstruction sessions as YAML text wrapped in
 * Base64, and decodes them back into records. Each encoder builds a fresh YamlConfiguration
 * stamped with VERSION, fills fixed keys and hands it to encode, while each decoder runs decode
 * and then reads the same keys with empty-string or zero defaults. Block and container scenes can
 * also carry a list of nearby non-air blocks. context gathers that list nearest first and capped
 * in size, writeContext stores it as maps, and readContext rebuilds it. Key names written here
 * must match the keys the decoders read.
 */
package dev.thunder.minecraftplugins.blockledger;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Builds structured metadata for reconstruction sessions.
 */
final class ReconstructionMetadata
{
    /**
     * Written under "version" in every encoded record, though none of the decoders shown read it
     * back.
     */
    static final int VERSION = 2;

    private ReconstructionMetadata()
    {
    }

    static String actor(Player player, Location fallbackLocation)
    {
        // With no player, the fallback location is recorded and name and uuid are empty strings.
        Location location = player == null ? fallbackLocation : player.getLocation();
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("version", VERSION);
        yaml.set("name", player == null ? "" : player.getName());
        yaml.set("uuid", player == null ? "" : player.getUniqueId().toString());
        writeLocation(yaml, location);
        // held-item is written only when there is a player, so decodeActor reads it back as ""
        // otherwise.
        if (player != null)
            yaml.set("held-item", ItemStackCodec.encode(player.getInventory().getItemInMainHand()));
        return encode(yaml);
    }

    /**
     * The location always comes from fallbackLocation, because the attribution is not asked for a
     * position. Name and uuid stay empty unless the attribution has a player, and no held-item is
     * written.
     */
    static String actor(AttributionTracker.Attribution attribution, Location fallbackLocation)
    {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("version", VERSION);
        yaml.set("name", attribution != null && attribution.hasPlayer() ? attribution.playerName() : "");
        yaml.set("uuid", attribution != null && attribution.hasPlayer() ? attribution.playerId().toString() : "");
        writeLocation(yaml, fallbackLocation);
        return encode(yaml);
    }

    static String blockScene(String blockData, String tileData)
    {
        // An empty context list makes writeContext add no "context" key, so decodeScene returns an
        // empty context.
        return blockScene(blockData, tileData, List.of());
    }

    static String blockScene(
            Block center,
            String blockData,
            String tileData,
            int radius,
            int verticalRadius,
            int maxBlocks
    )
    {
        // context returns an empty list for a null center, a non-positive radius or limit, or a
        // negative vertical radius, giving the same output as the short form.
        return blockScene(blockData, tileData, context(center, radius, verticalRadius, maxBlocks));
    }

    private static String blockScene(String blockData, String tileData, List<ContextBlock> context)
    {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("version", VERSION);
        yaml.set("kind", "block");
        // Null inputs are stored as "" so the keys are always present in the encoded text.
        yaml.set("block-data", blockData == null ? "" : blockData);
        yaml.set("tile-data", tileData == null ? "" : tileData);
        writeContext(yaml, context);
        return encode(yaml);
    }

    static String itemScene(String itemData)
    {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("version", VERSION);
        yaml.set("kind", "item");
        yaml.set("item", itemData == null ? "" : itemData);
        return encode(yaml);
    }

    static String containerScene(InventorySnapshot snapshot)
    {
        // A null center makes context return an empty list, so only the items are written.
        return containerScene(snapshot, null, 0, 0, 0);
    }

    static String containerScene(
            InventorySnapshot snapshot,
            Block center,
            int radius,
            int verticalRadius,
            int maxBlocks
    )
    {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("version", VERSION);
        yaml.set("kind", "container");
        List<ItemStack> items = new ArrayList<>();
        if (snapshot != null)
        {
            // Each counted key is rebuilt into a stack of the counted amount, and null or empty
            // stacks are dropped, so "items" holds only real stacks stored through Bukkit's
            // ItemStack serialization.
            snapshot.counts().forEach((key, amount) -> {
                ItemStack item = snapshot.itemFor(key, amount);
                if (item != null && !item.isEmpty())
                    items.add(item);
            });
        }
        yaml.set("items", items);
        writeContext(yaml, context(center, radius, verticalRadius, maxBlocks));
        return encode(yaml);
    }

    static String hints(ActionType action, String label, String itemData, String metadata)
    {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("version", VERSION);
        yaml.set("action", action == null ? "" : action.name());
        // A null or blank label falls back to defaultLabel, so label null with BUCKET_FILL gives
        // "fills a bucket". Other labels are trimmed.
        yaml.set("label", label != null && !label.isBlank() ? label.trim() : defaultLabel(action));
        yaml.set("item", itemData == null ? "" : itemData);
        yaml.set("metadata", metadata == null ? "" : metadata);
        return encode(yaml);
    }

    static Optional<ActorData> decodeActor(String encoded)
    {
        // A missing or malformed uuid becomes null through parseUuid, and missing coordinates read
        // as 0.
        return decode(encoded).map(yaml -> new ActorData(
                parseUuid(yaml.getString("uuid", "")),
                yaml.getString("name", ""),
                yaml.getString("world", ""),
                yaml.getDouble("x"),
                yaml.getDouble("y"),
                yaml.getDouble("z"),
                (float) yaml.getDouble("yaw"),
                (float) yaml.getDouble("pitch"),
                yaml.getString("held-item", "")
        ));
    }

    static Optional<SceneData> decodeScene(String encoded)
    {
        // Entries in "items" that did not load as ItemStack, including nulls, are filtered out.
        // This keeps SceneData's List.copyOf from meeting a null element.
        return decode(encoded).map(yaml -> new SceneData(
                yaml.getString("kind", ""),
                yaml.getString("block-data", ""),
                yaml.getString("tile-data", ""),
                yaml.getString("item", ""),
                yaml.getList("items", List.of()).stream()
                        .filter(ItemStack.class::isInstance)
                        .map(ItemStack.class::cast)
                        .toList(),
                readContext(yaml)
        ));
    }

    static Optional<PlaybackHints> decodeHints(String encoded)
    {
        return decode(encoded).map(yaml -> new PlaybackHints(
                yaml.getString("action", ""),
                yaml.getString("label", ""),
                yaml.getString("item", ""),
                yaml.getString("metadata", "")
        ));
    }

    static String defaultLabel(ActionType action)
    {
        // A null action gets the generic label "acts".
        if (action == null)
            return "acts";
        return switch (action)
        {
            case BLOCK_BREAK, BLOCK_NATURAL_BREAK -> "breaks a block";
            case BLOCK_PLACE -> "places a block";
            case CONTAINER_ADD -> "adds container item";
            case CONTAINER_REMOVE -> "removes container item";
            case BUCKET_EMPTY -> "empties a bucket";
            case BUCKET_FILL -> "fills a bucket";
            case TNT_PRIME -> "lights TNT";
            case EXPLOSION -> "explosion damage";
            case FIRE_IGNITE -> "ignites fire";
            case FIRE_BURN -> "burns a block";
            case LIQUID_FLOW -> "fluid spreads";
            // Unlisted actions fall back to the lowercased enum name with spaces, so a constant
            // A_B becomes "a b".
            default -> action.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        };
    }

    private static void writeLocation(YamlConfiguration yaml, Location location)
    {
        // A null location, or one with no world, records an empty world name and zero coordinates
        // and angles.
        yaml.set("world", location != null && location.getWorld() != null ? location.getWorld().getName() : "");
        yaml.set("x", location == null ? 0D : location.getX());
        yaml.set("y", location == null ? 0D : location.getY());
        yaml.set("z", location == null ? 0D : location.getZ());
        yaml.set("yaw", location == null ? 0F : location.getYaw());
        yaml.set("pitch", location == null ? 0F : location.getPitch());
    }

    /**
     * Scans a box of (2r+1) by (2v+1) by (2r+1) offsets around the center, including the center
     * itself. For example, radius 1 with vertical radius 0 checks 9 positions on a single layer.
     */
    private static List<ContextBlock> context(Block center, int radius, int verticalRadius, int maxBlocks)
    {
        if (center == null || radius <= 0 || verticalRadius < 0 || maxBlocks <= 0 || center.getWorld() == null)
            return List.of();
        int safeRadius = Math.max(0, radius);
        int safeVertical = Math.max(0, verticalRadius);
        List<ContextBlock> blocks = new ArrayList<>();
        for (int dx = -safeRadius; dx <= safeRadius; dx++)
        {
            for (int dy = -safeVertical; dy <= safeVertical; dy++)
            {
                for (int dz = -safeRadius; dz <= safeRadius; dz++)
                {
                    Block block = center.getRelative(dx, dy, dz);
                    // Air is skipped, so the center block itself is kept only when it is not air.
                    if (block.getType().isAir())
                        continue;
                    blocks.add(new ContextBlock(
                            dx,
                            dy,
                            dz,
                            BlockDataCodec.encode(block),
                            TileStateSnapshotCodec.encode(block)
                    ));
                }
            }
        }
        // Sorting by squared offset keeps the nearest blocks when the limit cuts the list, and
        // sorted is stable, so ties keep loop order. With radius 1 and maxBlocks 1, only the
        // center survives if it is non-air.
        return blocks.stream()
                .sorted(java.util.Comparator.comparingInt(ReconstructionMetadata::distanceSquared))
                .limit(maxBlocks)
                .toList();
    }

    /**
     * Squared distance orders blocks the same as true distance without needing a square root.
     */
    private static int distanceSquared(ContextBlock block)
    {
        return block.dx() * block.dx() + block.dy() * block.dy() + block.dz() * block.dz();
    }

    private static void writeContext(YamlConfiguration yaml, List<ContextBlock> context)
    {
        // An empty context writes no "context" key at all.
        if (context == null || context.isEmpty())
            return;
        List<Map<String, Object>> serialized = new ArrayList<>();
        for (ContextBlock block : context)
        {
            // LinkedHashMap keeps the row keys in a fixed order in the YAML output.
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("dx", block.dx());
            row.put("dy", block.dy());
            row.put("dz", block.dz());
            row.put("block-data", block.blockData());
            row.put("tile-data", block.tileData());
            serialized.add(row);
        }
        yaml.set("context", serialized);
    }

    private static List<ContextBlock> readContext(YamlConfiguration yaml)
    {
        List<ContextBlock> blocks = new ArrayList<>();
        // Offsets go through intValue, so both numbers and numeric strings load. Rows whose
        // block-data is missing, non-string or blank are dropped, and non-string tile-data becomes
        // "".
        for (Map<?, ?> row : yaml.getMapList("context"))
        {
            int dx = intValue(row.get("dx"));
            int dy = intValue(row.get("dy"));
            int dz = intValue(row.get("dz"));
            Object blockData = row.get("block-data");
            Object tileData = row.get("tile-data");
            if (blockData instanceof String data && !data.isBlank())
                blocks.add(new ContextBlock(dx, dy, dz, data, tileData instanceof String tile ? tile : ""));
        }
        return blocks;
    }

    /**
     * Numbers are truncated, numeric strings are parsed, and anything else becomes 0. For example,
     * 2.7 gives 2, "3" gives 3 and "x" gives 0.
     */
    private static int intValue(Object value)
    {
        if (value instanceof Number number)
            return number.intValue();
        if (value instanceof String string)
        {
            try
            {
                return Integer.parseInt(string);
            }
            catch (NumberFormatException ignored)
            {
                return 0;
            }
        }
        return 0;
    }

    private static String encode(YamlConfiguration yaml)
    {
        // YAML text becomes UTF-8 bytes and then Base64, so the stored value is a single ASCII
        // line.
        return Base64.getEncoder().encodeToString(
                yaml.saveToString().getBytes(StandardCharsets.UTF_8)
        );
    }

    /**
     * A null or blank input, bad Base64 or unparsable YAML all give Optional.empty(), so callers
     * cannot tell corrupt data from absent data.
     */
    private static Optional<YamlConfiguration> decode(String encoded)
    {
        if (encoded == null || encoded.isBlank())
            return Optional.empty();
        YamlConfiguration yaml = new YamlConfiguration();
        try
        {
            yaml.loadFromString(new String(
                    Base64.getDecoder().decode(encoded),
                    StandardCharsets.UTF_8
            ));
            return Optional.of(yaml);
        }
        catch (Exception exception)
        {
            return Optional.empty();
        }
    }

    private static UUID parseUuid(String raw)
    {
        // Blank and malformed strings both map to null rather than throwing.
        if (raw == null || raw.isBlank())
            return null;
        try
        {
            return UUID.fromString(raw);
        }
        catch (IllegalArgumentException exception)
        {
            return null;
        }
    }

    /**
     * Decoded actor; playerId is null when no valid uuid was stored.
     */
    record ActorData(
            UUID playerId,
            String playerName,
            String worldName,
            double x,
            double y,
            double z,
            float yaw,
            float pitch,
            String heldItem
    )
    {
    }

    record SceneData(
            String kind,
            String blockData,
            String tileData,
            String itemData,
            List<ItemStack> items,
            List<ContextBlock> context
    )
    {
        SceneData
        {
            // Null lists become empty lists, and both lists are copied into unmodifiable ones, so
            // later changes to the caller's lists do not show through.
            items = items == null ? List.of() : List.copyOf(items);
            context = context == null ? List.of() : List.copyOf(context);
        }
    }

    /**
     * Offsets are relative to the scene's center block.
     */
    record ContextBlock(
            int dx,
            int dy,
            int dz,
            String blockData,
            String tileData
    )
    {
        ContextBlock
        {
            // Null strings are normalized to "" so readers never see null data.
            blockData = blockData == null ? "" : blockData;
            tileData = tileData == null ? "" : tileData;
        }
    }

    /**
     * Decoded hints, all strings; action holds the enum name or "".
     */
    record PlaybackHints(
            String action,
            String label,
            String itemData,
            String metadata
    )
    {
    }
}
