package dev.thunder.minecraftplugins.teamwork;

import java.util.UUID;

/**
 * An unordered pair of two different players. Equal ids throw IllegalArgumentException, and a null
 * id throws on the equals or compareTo call.
 */
public record TeamworkPairKey(UUID first, UUID second) {

    public TeamworkPairKey {
        if (first.equals(second)) {
            throw new IllegalArgumentException("A teamwork pair requires two different players.");
        }
        // Order the ids so that both orders of the same pair yield an equal key.
        if (first.compareTo(second) > 0) {
            // Reassigning the parameters works because a compact constructor assigns the fields
            // only after its body has run.
            UUID originalFirst = first;
            first = second;
            second = originalFirst;
        }
    }
}
