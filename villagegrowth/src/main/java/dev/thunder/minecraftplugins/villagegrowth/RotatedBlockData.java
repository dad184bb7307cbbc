/*
 * Rotates block-data strings a quarter turn at a time by swapping text in their facing and axis
 * values; no other properties are touched.
 */
package dev.thunder.minecraftplugins.villagegrowth;

import java.util.Map;

/** Rotates facing and axis states in block data strings. */
public final class RotatedBlockData {
    private static final Map<String, String> CLOCKWISE_FACING = Map.of(
            "north", "east",
            "east", "south",
            "south", "west",
            "west", "north");

    private RotatedBlockData() {
    }

    public static String rotate(String blockData, Rotation rotation) {
        // Each step is one clockwise turn, so CLOCKWISE_270 applies three of them.
        int turns = switch (rotation) {
            case NONE -> 0;
            case CLOCKWISE_90 -> 1;
            case CLOCKWISE_180 -> 2;
            case CLOCKWISE_270 -> 3;
        };
        String result = blockData;
        for (int index = 0; index < turns; index++) {
            result = rotateClockwise(result);
        }
        return result;
    }

    private static String rotateClockwise(String blockData) {
        String result = blockData;
        // Rotated values are marked with "#" so a later map entry cannot rotate them again.
        // Without the marker, facing=north would become east and could then be turned to south by
        // the east entry in the same pass.
        for (Map.Entry<String, String> entry : CLOCKWISE_FACING.entrySet()) {
            result = result.replace("facing=" + entry.getKey(), "facing=#" + entry.getValue());
        }
        for (Map.Entry<String, String> entry : CLOCKWISE_FACING.entrySet()) {
            // This strips the markers, leaving each facing at its single rotated value.
            result = result.replace("facing=#" + entry.getKey(), "facing=" + entry.getKey());
        }
        // A quarter turn swaps the x and z axes; axis=y is left unchanged.
        if (result.contains("axis=x")) {
            result = result.replace("axis=x", "axis=#z");
        } else if (result.contains("axis=z")) {
            result = result.replace("axis=z", "axis=#x");
        }
        return result.replace("axis=#x", "axis=x").replace("axis=#z", "axis=z");
    }
}
