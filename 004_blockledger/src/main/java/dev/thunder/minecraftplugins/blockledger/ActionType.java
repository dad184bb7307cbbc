/*
 * Enumerates the kinds of recorded actions. Each constant carries a boolean flag and an immutable
 * set of lower-case aliases, and that set always includes the constant's own name. parse resolves
 * one text token to a single action, trying the constant name first and the aliases second.
 * parseGroup first expands a few fixed group words, such as block, entity or cause, into several
 * actions; for any other word it defers to parse and wraps the result in a set.
 */
package dev.thunder.minecraftplugins.blockledger;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

public enum ActionType {
    BLOCK_PLACE(true, "+block", "block", "place"),
    BLOCK_BREAK(true, "-block", "block", "break"),
    BLOCK_NATURAL_BREAK(true, "-natural", "natural-break"),
    BLOCK_FADE(true, "fade", "block-fade"),
    BLOCK_SPREAD(true, "spread", "block-spread"),
    BLOCK_HARVEST(false, "harvest", "block-harvest"),
    BUCKET_EMPTY(true, "+bucket", "bucket", "water", "lava"),
    /**
     * "bucket" is also an alias of BUCKET_EMPTY, which is declared earlier, so parse("bucket")
     * returns BUCKET_EMPTY and this constant is reached only by "-bucket" or its own name.
     */
    BUCKET_FILL(true, "-bucket", "bucket"),
    LIQUID_FLOW(true, "+flow", "flow", "liquid"),
    TREE_GROW(true, "+tree", "tree"),
    MUSHROOM_GROW(true, "+mushroom", "mushroom"),
    BLOCK_GROW(true, "+grow", "grow"),
    BONE_MEAL(true, "bonemeal", "bone-meal", "fertilize"),
    BRUSH(true, "brush", "archaeology"),
    BLOCK_FORM(true, "+form", "form", "snow", "ice"),
    SPONGE_ABSORB(true, "sponge", "sponge-absorb", "absorb"),
    MOISTURE_CHANGE(true, "moisture", "farmland-moisture"),
    CAULDRON_CHANGE(true, "cauldron", "cauldron-change"),
    EXPLOSION(true, "explosion", "tnt", "creeper"),
    FIRE_IGNITE(true, "+fire", "fire"),
    /**
     * "fire" is shared with FIRE_IGNITE above, so parse("fire") resolves to FIRE_IGNITE.
     */
    FIRE_BURN(true, "-fire", "fire", "burn"),
    ENTITY_CHANGE(true, "entity-change", "enderman"),
    PHYSICS_CHANGE(true, "physics", "collateral", "dependent"),
    PISTON(true, "piston"),
    FALLING_BLOCK_LAND(true, "falling-block-land", "gravity-land"),
    FALLING_BLOCK_BREAK(true, "falling-block-break", "gravity-break"),
    SCULK_CHANGE(true, "sculk", "sculk-change", "sculk-spread"),
    BLOCK_ENTITY_CHANGE(true, "block-entity", "tile", "tile-change", "block-entity-change"),
    LEAF_DECAY(true, "leaf-decay", "leaves"),
    PORTAL_CREATE(true, "portal"),
    CROP_TRAMPLE(true, "trample", "crop"),
    BLOCK_INTERACT(false, "click", "interact"),
    DISPENSE(false, "dispense", "dispenser", "dropper"),
    CONTAINER_ADD(true, "+container", "container"),
    /**
     * parse("container") alone would return CONTAINER_ADD, but parseGroup intercepts "container"
     * and returns both container actions.
     */
    CONTAINER_REMOVE(true, "-container", "container"),
    INVENTORY_ADD(false, "+inventory", "inventory"),
    INVENTORY_REMOVE(false, "-inventory", "inventory"),
    ITEM_DROP(false, "-item", "item", "drop"),
    ITEM_PICKUP(false, "+item", "item", "pickup"),
    ITEM_THROW(false, "throw", "item-throw"),
    ITEM_USE(false, "use", "item-use"),
    PROJECTILE_LAUNCH(false, "projectile", "projectile-launch", "+projectile"),
    PROJECTILE_HIT(false, "projectile-hit", "-projectile"),
    CRAFT(false, "craft"),
    TRADE(false, "trade"),
    /**
     * parse("entity") yields ENTITY_KILL, while parseGroup("entity") returns the whole entity
     * group instead.
     */
    ENTITY_KILL(false, "kill", "entity"),
    ENTITY_DEATH(true, "entity-death", "mob-death", "pet-death"),
    ENTITY_PLACE(true, "+entity", "entity-place", "armor-stand-place", "vehicle-place"),
    ENTITY_DESTROY(true, "-entity", "entity-destroy", "armor-stand-break", "vehicle-destroy"),
    ENTITY_SNAPSHOT_CHANGE(true, "entity-snapshot", "entity-change-snapshot"),
    ENTITY_TRANSFORM(true, "transform", "entity-transform"),
    ENTITY_RIDE(false, "ride", "vehicle-ride", "mount"),
    ENTITY_EXIT(false, "exit", "vehicle-exit", "dismount"),
    ENTITY_BUCKET(true, "entity-bucket", "bucket-entity"),
    ENTITY_SHEAR(true, "entity-shear", "shear"),
    ITEM_FRAME_ROTATE(false, "item-frame-rotate", "frame-rotate"),
    RAID_TRIGGER(false, "raid", "raid-trigger"),
    LIGHTNING(false, "lightning", "lightning-strike"),
    HANGING_PLACE(true, "+hanging", "painting", "frame"),
    /**
     * "painting" and "frame" also belong to HANGING_PLACE, which is declared earlier, so alias
     * lookup for them never lands here.
     */
    HANGING_BREAK(true, "-hanging", "painting", "frame"),
    CHAT(false, "chat"),
    COMMAND(false, "command"),
    SESSION_LOGIN(false, "+session", "session"),
    SESSION_LOGOUT(false, "-session", "session"),
    DEATH(false, "death"),
    SIGN_CHANGE(true, "sign"),
    USERNAME(false, "username", "name");

    /**
     * Stored exactly as passed and returned unchanged by blockRollbackCapable().
     */
    private final boolean blockRollbackCapable;
    /**
     * Lower-cased and unmodifiable after construction, so matchesAlias can compare against it
     * directly.
     */
    private final Set<String> aliases;

    ActionType(final boolean blockRollbackCapable, final String... aliases) {
        this.blockRollbackCapable = blockRollbackCapable;
        // Collecting into a HashSet first collapses duplicates, such as an alias equal to the
        // lower-cased name, before the immutable copy is made.
        final Set<String> values = new HashSet<>();
        // The name keeps its underscores, e.g. "block_place", so the underscore form matches as an
        // alias even though parse would already accept it through valueOf.
        values.add(name().toLowerCase(Locale.ROOT));
        for (final String alias : aliases) {
            values.add(alias.toLowerCase(Locale.ROOT));
        }
        this.aliases = Set.copyOf(values);
    }

    public boolean blockRollbackCapable() {
        return blockRollbackCapable;
    }

    /**
     * Only the case is normalised here, not whitespace. The input must be non-null, because
     * toLowerCase is called on it.
     */
    public boolean matchesAlias(final String rawAlias) {
        return aliases.contains(rawAlias.toLowerCase(Locale.ROOT));
    }

    public static Optional<ActionType> parse(final String rawValue) {
        // For example, " block-break " becomes "BLOCK_BREAK" and valueOf succeeds. "+block"
        // becomes "+BLOCK", which is no constant, so the catch falls through to the alias search.
        final String normalized = rawValue.trim().replace('-', '_').toUpperCase(Locale.ROOT);
        try {
            return Optional.of(ActionType.valueOf(normalized));
        } catch (final IllegalArgumentException ignored) {
            // Not an enum constant name; fall back to the first action with a matching alias.
            final String alias = rawValue.trim().toLowerCase(Locale.ROOT);
            // values() is in declaration order, so an alias shared by several constants resolves
            // to the earliest one: "item" gives ITEM_DROP, not ITEM_PICKUP.
            for (final ActionType action : values()) {
                if (action.matchesAlias(alias)) {
                    return Optional.of(action);
                }
            }
            return Optional.empty();
        }
    }

    public static Set<ActionType> parseGroup(final String rawValue) {
        // Group words are tested before parse is called, so "block", "container", "inventory",
        // "item", "projectile", "entity" and "session" return groups rather than the single
        // constant that alias lookup would pick.
        final String alias = rawValue.trim().toLowerCase(Locale.ROOT);
        if (alias.equals("block")) {
            // This group is not limited to BLOCK_ constants. It also holds DISPENSE, the hanging
            // actions and SIGN_CHANGE, and HANGING_PLACE and HANGING_BREAK appear in the entity
            // group as well. Each call builds a new mutable EnumSet.
            return EnumSet.of(
                    BLOCK_PLACE,
                    BLOCK_BREAK,
                    BLOCK_NATURAL_BREAK,
                    BLOCK_FADE,
                    BLOCK_SPREAD,
                    BLOCK_HARVEST,
                    BUCKET_EMPTY,
                    BUCKET_FILL,
                    LIQUID_FLOW,
                    TREE_GROW,
                    MUSHROOM_GROW,
                    BLOCK_GROW,
                    BONE_MEAL,
                    BRUSH,
                    BLOCK_FORM,
                    SPONGE_ABSORB,
                    MOISTURE_CHANGE,
                    CAULDRON_CHANGE,
                    EXPLOSION,
                    FIRE_IGNITE,
                    FIRE_BURN,
                    ENTITY_CHANGE,
                    PHYSICS_CHANGE,
                    PISTON,
                    FALLING_BLOCK_LAND,
                    FALLING_BLOCK_BREAK,
                    SCULK_CHANGE,
                    BLOCK_ENTITY_CHANGE,
                    LEAF_DECAY,
                    PORTAL_CREATE,
                    CROP_TRAMPLE,
                    DISPENSE,
                    HANGING_PLACE,
                    HANGING_BREAK,
                    SIGN_CHANGE);
        }
        if (alias.equals("container")) {
            return EnumSet.of(CONTAINER_ADD, CONTAINER_REMOVE);
        }
        if (alias.equals("inventory")) {
            return EnumSet.of(INVENTORY_ADD, INVENTORY_REMOVE);
        }
        if (alias.equals("item")) {
            return EnumSet.of(ITEM_DROP, ITEM_PICKUP, ITEM_THROW, ITEM_USE);
        }
        if (alias.equals("projectile")) {
            return EnumSet.of(PROJECTILE_LAUNCH, PROJECTILE_HIT);
        }
        if (alias.equals("entity")) {
            return EnumSet.of(
                    ENTITY_KILL,
                    ENTITY_DEATH,
                    ENTITY_PLACE,
                    ENTITY_DESTROY,
                    ENTITY_SNAPSHOT_CHANGE,
                    ENTITY_TRANSFORM,
                    ENTITY_RIDE,
                    ENTITY_EXIT,
                    ENTITY_BUCKET,
                    ENTITY_SHEAR,
                    ITEM_FRAME_ROTATE,
                    RAID_TRIGGER,
                    LIGHTNING,
                    HANGING_PLACE,
                    HANGING_BREAK);
        }
        // "cause" has no alias in any constant, so it is reachable only through this group branch.
        if (alias.equals("cause")) {
            return EnumSet.of(
                    EXPLOSION,
                    FIRE_IGNITE,
                    FIRE_BURN,
                    LIQUID_FLOW,
                    ENTITY_CHANGE,
                    DISPENSE,
                    PISTON);
        }
        if (alias.equals("session")) {
            return EnumSet.of(SESSION_LOGIN, SESSION_LOGOUT);
        }
        // Unrecognised input yields an empty set rather than null. For example, "craft" gives
        // {CRAFT} and "nonsense" gives {}.
        return parse(rawValue)
                .map(EnumSet::of)
                .orElseGet(() -> EnumSet.noneOf(ActionType.class));
    }
}
