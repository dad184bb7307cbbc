/*
 * Converts block data to and from the string form kept in ledger entries, and tells whether a
 * stored string describes air.
 */
package dev.thunder.minecraftplugins.blockledger;

import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;

public final class BlockDataCodec {
    private BlockDataCodec() {
    }

    public static String encode(Block block) {
        return block.getBlockData().getAsString(true);
    }

    public static String encode(BlockState blockState) {
        return blockState.getBlockData().getAsString(true);
    }

    public static String air() {
        return Material.AIR.createBlockData().getAsString(true);
    }

    public static BlockData decode(String data) {
        // Null or blank data decodes to plain air instead of reaching Bukkit.createBlockData,
        // which rejects strings it cannot parse.
        if (data == null || data.isBlank()) {
            return Material.AIR.createBlockData();
        }
        return Bukkit.createBlockData(data);
    }

    public static boolean isAirData(String data) {
        if (data == null || data.isBlank()) {
            return true;
        }
        String normalized = data.toLowerCase(Locale.ROOT);
        // A prefix match accepts each air variant with or without a bracketed state suffix.
        // Lowercasing first also matches stored upper-case text.
        return normalized.startsWith("minecraft:air")
                || normalized.startsWith("minecraft:cave_air")
                || normalized.startsWith("minecraft:void_air");
    }
}
