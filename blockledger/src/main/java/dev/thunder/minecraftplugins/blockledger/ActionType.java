/*
 * Defines each kind of logged action, with a flag saying whether it can be rolled back and a set
 * of lowercase lookup aliases built at construction. Text from commands or filters becomes actions
 * in two ways. parse yields at most one constant: it tries the exact enum name first, then
 * aliases. parseGroup first expands a few group keywords into whole sets and falls back to parse
 * for anything else. Several aliases are shared between constants, so an alias lookup resolves by
 * declaration order.
 */
package dev.thunder.minecraftplugins.blockledger;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

public enum ActionType {
    /**
     * Aliases may repeat across constants: "block" is also listed for BLOCK_BREAK, but parse
     * returns BLOCK_PLACE because it is declared first. parseGroup catches "block" as a group
     * keyword before aliases are consulted at all.
     */
    BLOCK_PLACE(true, List.of("+block", "block", "place")),
    BLOCK_BREAK(true, List.of("-block", "block", "break")),
    BLOCK_NATURAL_BREAK(true, List.of("-natural", "natural-break")),
    BLOCK_FADE(true, List.of("fade", "block-fade")),
    BLOCK_SPREAD(true, List.of("spread", "block-spread")),
    /**
     * Constants built with false report false from blockRollbackCapable, even when a group such as
     * "block" includes them.
     */
    BLOCK_HARVEST(false, List.of("harvest", "block-harvest")),
    BUCKET_EMPTY(true, List.of("+bucket", "bucket", "water", "lava")),
    BUCKET_FILL(true, List.of("-bucket", "bucket")),
    LIQUID_FLOW(true, List.of("+flow", "flow", "liquid")),
    TREE_GROW(true, List.of("+tree", "tree")),
    MUSHROOM_GROW(true, List.of("+mushroom", "mushroom")),
    BLOCK_GROW(true, List.of("+grow", "grow")),
    BONE_MEAL(true, List.of("bonemeal", "bone-meal", "fertilize")),
    BRUSH(true, List.of("brush", "archaeology")),
    BLOCK_FORM(true, List.of("+form", "form", "snow", "ice")),
    SPONGE_ABSORB(true, List.of("sponge", "sponge-absorb", "absorb")),
    MOISTURE_CHANGE(true, List.of("moisture", "farmland-moisture")),
    CAULDRON_CHANGE(true, List.of("cauldron", "cauldron-change")),
    TNT_PRIME(false, List.of("tnt-prime", "prime-tnt", "ignite-tnt")),
    EXPLOSION(true, List.of("explosion", "tnt", "creeper")),
    /**
     * "fire" is shared with FIRE_BURN; parse resolves it to this constant, so reaching FIRE_BURN
     * by alias needs "-fire" or "burn".
     */
    FIRE_IGNITE(true, List.of("+fire", "fire")),
    FIRE_BURN(true, List.of("-fire", "fire", "burn")),
    ENTITY_CHANGE(true, List.of("entity-change", "enderman")),
    PHYSICS_CHANGE(true, List.of("physics", "collateral", "dependent")),
    PISTON(true, List.of("piston")),
    FALLING_BLOCK_LAND(true, List.of("falling-block-land", "gravity-land")),
    FALLING_BLOCK_BREAK(true, List.of("falling-block-break", "gravity-break")),
    SCULK_CHANGE(true, List.of("sculk", "sculk-change", "sculk-spread")),
    BLOCK_ENTITY_CHANGE(true, List.of("block-entity", "tile", "tile-change", "block-entity-change")),
    LEAF_DECAY(true, List.of("leaf-decay", "leaves")),
    PORTAL_CREATE(true, List.of("portal")),
    CROP_TRAMPLE(true, List.of("trample", "crop")),
    BLOCK_INTERACT(false, List.of("click", "interact")),
    DISPENSE(false, List.of("dispense", "dispenser", "dropper")),
    CONTAINER_ADD(true, List.of("+container", "container")),
    CONTAINER_REMOVE(true, List.of("-container", "container")),
    INVENTORY_ADD(false, List.of("+inventory", "inventory")),
    INVENTORY_REMOVE(false, List.of("-inventory", "inventory")),
    ITEM_DROP(false, List.of("-item", "item", "drop")),
    ITEM_PICKUP(false, List.of("+item", "item", "pickup")),
    ITEM_THROW(false, List.of("throw", "item-throw")),
    ITEM_USE(false, List.of("use", "item-use")),
    PROJECTILE_LAUNCH(false, List.of("projectile", "projectile-launch", "+projectile")),
    PROJECTILE_HIT(false, List.of("projectile-hit", "-projectile")),
    CRAFT(false, List.of("craft")),
    TRADE(false, List.of("trade")),
    ENTITY_KILL(false, List.of("kill", "entity")),
    ENTITY_DEATH(true, List.of("entity-death", "mob-death", "pet-death")),
    ENTITY_PLACE(true, List.of("+entity", "entity-place", "armor-stand-place", "vehicle-place")),
    ENTITY_DESTROY(true, List.of("-entity", "entity-destroy", "armor-stand-break", "vehicle-destroy")),
    ENTITY_SNAPSHOT_CHANGE(true, List.of("entity-snapshot", "entity-change-snapshot")),
    ENTITY_TRANSFORM(true, List.of("transform", "entity-transform")),
    ENTITY_RIDE(false, List.of("ride", "vehicle-ride", "mount")),
    ENTITY_EXIT(false, List.of("exit", "vehicle-exit", "dismount")),
    ENTITY_BUCKET(true, List.of("entity-bucket", "bucket-entity")),
    ENTITY_SHEAR(true, List.of("entity-shear", "shear")),
    ITEM_FRAME_ROTATE(false, List.of("item-frame-rotate", "frame-rotate")),
    RAID_TRIGGER(false, List.of("raid", "raid-trigger")),
    LIGHTNING(false, List.of("lightning", "lightning-strike")),
    HANGING_PLACE(true, List.of("+hanging", "painting", "frame")),
    HANGING_BREAK(true, List.of("-hanging", "painting", "frame")),
    CHAT(false, List.of("chat")),
    COMMAND(false, List.of("command")),
    SESSION_LOGIN(false, List.of("+session", "session")),
    SESSION_LOGOUT(false, List.of("-session", "session")),
    DEATH(false, List.of("death")),
    SIGN_CHANGE(true, List.of("sign")),
    USERNAME(false, List.of("username", "name"));

    /**
     * Returned by blockRollbackCapable; taken from the first constructor argument.
     */
    private final boolean rollbackCapable;
    /**
     * Unmodifiable and lowercase; always holds the constant's own name with underscores, e.g.
     * "block_place", plus the listed aliases.
     */
    private final Set<String> aliases;

    ActionType(boolean rollbackCapable, List<String> aliases) {
        this.rollbackCapable = rollbackCapable;
        Set<String> allAliases = new HashSet<>();
        allAliases.add(this.name().toLowerCase(Locale.ROOT));
        for (String alias : aliases) {
            allAliases.add(alias.toLowerCase(Locale.ROOT));
        }
        // Set.copyOf freezes the collected aliases so they cannot change after the constant is
        // built.
        this.aliases = Set.copyOf(allAliases);
    }

    public boolean blockRollbackCapable() {
        return rollbackCapable;
    }

    /**
     * Case-insensitive exact match on the alias set. value must be non-null and is not trimmed, so
     * " block" does not match.
     */
    public boolean matchesAlias(String value) {
        return aliases.contains(value.toLowerCase(Locale.ROOT));
    }

    public static Optional<ActionType> parse(String raw) {
        // Trims, turns hyphens into underscores and uppercases, so "block-place" or " Block_Place
        // " becomes BLOCK_PLACE for valueOf. raw must be non-null.
        String normalized = raw.trim().replace('-', '_').toUpperCase(Locale.ROOT);
        try {
            return Optional.of(ActionType.valueOf(normalized));
        } catch (IllegalArgumentException ignored) {
            // The alias pass keeps hyphens and plus signs, since aliases such as "+block" and
            // "natural-break" contain them.
            String alias = raw.trim().toLowerCase(Locale.ROOT);
            // values() runs in declaration order, so the first constant holding a shared alias
            // wins: "session" gives SESSION_LOGIN, "item" gives ITEM_DROP, "bucket" gives
            // BUCKET_EMPTY.
            for (ActionType actionType : values()) {
                if (actionType.matchesAlias(alias)) {
                    return Optional.of(actionType);
                }
            }
            // Unknown text yields an empty Optional rather than an exception.
            return Optional.empty();
        }
    }

    /**
     * Unlike parse, one word can select many constants. Each call returns a new mutable EnumSet,
     * which is empty for unknown text.
     */
    public static Set<ActionType> parseGroup(String raw) {
        String alias = raw.trim().toLowerCase(Locale.ROOT);
        // Group keywords are checked before aliases, so "entity" returns the fifteen
        // entity-related constants below rather than just ENTITY_KILL, which lists "entity" as an
        // alias.
        return switch (alias) {
            // Groups overlap: HANGING_PLACE and HANGING_BREAK appear both here and under "entity".
            // This set also holds constants whose rollback flag is false, such as TNT_PRIME,
            // DISPENSE and BLOCK_HARVEST.
            case "block" -> EnumSet.of(BLOCK_PLACE, BLOCK_BREAK, BLOCK_NATURAL_BREAK, BLOCK_FADE, BLOCK_SPREAD,
                    BLOCK_HARVEST, BUCKET_EMPTY, BUCKET_FILL, LIQUID_FLOW, TREE_GROW, MUSHROOM_GROW, BLOCK_GROW,
                    BONE_MEAL, BRUSH, BLOCK_FORM, SPONGE_ABSORB, MOISTURE_CHANGE, CAULDRON_CHANGE, TNT_PRIME,
                    EXPLOSION, FIRE_IGNITE, FIRE_BURN, ENTITY_CHANGE, PHYSICS_CHANGE, PISTON, FALLING_BLOCK_LAND,
                    FALLING_BLOCK_BREAK, SCULK_CHANGE, BLOCK_ENTITY_CHANGE, LEAF_DECAY, PORTAL_CREATE, CROP_TRAMPLE,
                    DISPENSE, HANGING_PLACE, HANGING_BREAK, SIGN_CHANGE);
            case "container" -> EnumSet.of(CONTAINER_ADD, CONTAINER_REMOVE);
            case "inventory" -> EnumSet.of(INVENTORY_ADD, INVENTORY_REMOVE);
            case "item" -> EnumSet.of(ITEM_DROP, ITEM_PICKUP, ITEM_THROW, ITEM_USE);
            case "projectile" -> EnumSet.of(PROJECTILE_LAUNCH, PROJECTILE_HIT);
            case "entity" -> EnumSet.of(ENTITY_KILL, ENTITY_DEATH, ENTITY_PLACE, ENTITY_DESTROY,
                    ENTITY_SNAPSHOT_CHANGE, ENTITY_TRANSFORM, ENTITY_RIDE, ENTITY_EXIT, ENTITY_BUCKET, ENTITY_SHEAR,
                    ITEM_FRAME_ROTATE, RAID_TRIGGER, LIGHTNING, HANGING_PLACE, HANGING_BREAK);
            // "cause" is only a group keyword; no constant lists it as an alias, so parse alone
            // would return empty for it.
            case "cause" -> EnumSet.of(EXPLOSION, FIRE_IGNITE, FIRE_BURN, LIQUID_FLOW, ENTITY_CHANGE, DISPENSE, PISTON);
            case "session" -> EnumSet.of(SESSION_LOGIN, SESSION_LOGOUT);
            // Any other word goes through parse, so "fire" gives only FIRE_IGNITE and "-fire" only
            // FIRE_BURN.
            default -> parse(raw)
                    .map(EnumSet::of)
                    .orElseGet(() -> EnumSet.noneOf(ActionType.class));
        };
    }
}
