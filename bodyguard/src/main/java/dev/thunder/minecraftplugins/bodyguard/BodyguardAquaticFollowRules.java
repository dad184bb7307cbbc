/*
 * Pure predicates for guards near water: NPC-driven aquatic following applies only to fake-player
 * guards with an available NPC bridge while the owner is in water, and a guard in water is rescued
 * exactly when that following does not apply.
 */
package dev.thunder.minecraftplugins.bodyguard;

final class BodyguardAquaticFollowRules {
    private BodyguardAquaticFollowRules() {
    }

    static boolean useNpcAquaticFollow(BodyguardAppearance appearance, boolean npcBridgeAvailable, boolean ownerInWater,
                                       boolean guardVisualInWater) {
        return appearance == BodyguardAppearance.FAKE_PLAYER && npcBridgeAvailable
                && ownerInWater;
    }

    static boolean rescueFromWater(BodyguardAppearance appearance, boolean npcBridgeAvailable, boolean ownerInWater,
                                   boolean guardInWater) {
        // Example: a non-fake-player guard in water with its owner also in water is still rescued,
        // because the first rule requires FAKE_PLAYER.
        return guardInWater
                && !useNpcAquaticFollow(appearance, npcBridgeAvailable, ownerInWater, guardInWater);
    }
}
