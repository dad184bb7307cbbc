/*
 * Turns Bukkit gameplay events (block breaks, explosions, combat, shooting, fishing, taming,
 * smelting, brewing, eating, falls and right-clicks) into skill XP and level-based bonuses, with
 * awards, rolls and eligibility going through the plugin's service and ability manager. Most
 * handlers follow the same path: work out the skill from the tool, block or damager, check
 * eligibility, award XP, then apply bonuses. Right-clicks ready an ability, and the next matching
 * break or hit consumes it. Two maps carry data between events: projectile contexts from shooting
 * to the damage the projectile later deals, and workstation owners from opening a furnace or
 * brewing stand to its later smelt, burn or brew events. Persistent-data tags mark spawner mobs
 * and blast-mining TNT, and two flags stop the plugin's own damage calls from re-entering the
 * combat logic.
 */
package dev.thunder.minecraftplugins.stormmmo;

import dev.thunder.minecraftplugins.common.scheduler.PluginSchedulers;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.block.BrewingStand;
import org.bukkit.block.Furnace;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Wolf;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.EntityTameEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.inventory.BrewEvent;
import org.bukkit.event.inventory.FurnaceBurnEvent;
import org.bukkit.event.inventory.FurnaceSmeltEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.scheduler.BukkitTask;

public final class StormMmoListener implements Listener {
    /**
     * Passed as the max-level argument to every roll call here, and used as the level at which
     * Repair mastery reaches its full bonus.
     */
    private static final int BONUS_MAX_LEVEL = 100;
    /**
     * XP multiplier for Mining and Excavation breaks while Super Breaker or Giga Drill Breaker is
     * active. A block worth 100 XP gives 200.
     */
    private static final double ACTIVE_GATHERING_XP_MULTIPLIER = 2.0;
    /**
     * Each block in a blast-mining explosion gives this fraction of its normal Mining XP. A block
     * worth 40 XP adds 14.
     */
    private static final double BLAST_MINING_XP_MULTIPLIER = 0.35;
    /**
     * Fraction of the hit's damage that Explosive Shot deals to nearby entities. The result is
     * never less than 1.0.
     */
    private static final double EXPLOSIVE_SHOT_SPLASH_MULTIPLIER = 0.35;
    private final StormMmoPlugin plugin;
    /**
     * Tag set on mobs from spawners, read back by combatXpSuppressed.
     */
    private final NamespacedKey spawnerMobKey;
    /**
     * The marker tag tells blast-mining TNT apart from other TNT in onEntityExplode. The owner tag
     * stores the igniting player's UUID as a string.
     */
    private final NamespacedKey blastMiningKey;
    private final NamespacedKey blastMiningOwnerKey;
    /**
     * Keyed by projectile UUID. An entry is added in onShoot and taken out by combatContext on a
     * hit, or by the deferred removal in onProjectileHit.
     */
    private final Map<UUID, ProjectileContext> projectileContexts = new HashMap<>();
    /**
     * Last player who opened each furnace or brewing stand. That player gets the credit for later
     * smelt, burn and brew events at that block, and an entry is replaced whenever someone else
     * opens it.
     */
    private final Map<BlockKey, UUID> workstationOwners = new HashMap<>();
    /**
     * Set only while this listener deals rupture or splash damage itself. Those damage calls fire
     * onCombat again, and skipSyntheticCombatEvent uses these flags to ignore them.
     */
    private boolean applyingRuptureDamage;
    private boolean applyingAbilitySplashDamage;

    public StormMmoListener(StormMmoPlugin plugin) {
        this.plugin = plugin;
        this.spawnerMobKey = new NamespacedKey(plugin, "spawner_mob");
        this.blastMiningKey = new NamespacedKey(plugin, "blast_mining");
        this.blastMiningOwnerKey = new NamespacedKey(plugin, "blast_mining_owner");
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // The returned profile is discarded, so only the side effects of the lookup matter here.
        plugin.service().profile(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Records the quit time on the profile, then drops any readied or active abilities held
        // for this UUID.
        plugin.service().profile(event.getPlayer()).setLastSeenMillis(System.currentTimeMillis());
        plugin.abilityManager().clear(event.getPlayer().getUniqueId());
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        // Recorded so later breaks of this block can be refused XP when ignorePlayerPlacedBlocks
        // is on.
        plugin.antiExploitTracker().recordPlaced(event.getBlockPlaced());
    }

    @EventHandler(ignoreCancelled = true)
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        // Only spawner-spawned mobs are tagged. The tag lives in the entity's persistent data, so
        // it stays with the mob.
        if (event.getSpawnReason() == CreatureSpawnEvent.SpawnReason.SPAWNER) {
            event.getEntity().getPersistentDataContainer().set(spawnerMobKey, PersistentDataType.BYTE, (byte) 1);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        ItemStack tool = player.getInventory().getItemInMainHand();
        Block block = event.getBlock();
        // An empty result means no skill applies to this block and tool, so the break passes
        // through untouched.
        Optional<MmoSkill> skill = SkillRules.blockSkill(block, tool);
        if (skill.isEmpty()) {
            return;
        }
        if (!plugin.service().eligible(player, skill.get())) {
            return;
        }
        // consumePlaced both checks and clears the placed mark. A placed block therefore gives no
        // XP once, and its position counts as natural again afterwards.
        if (plugin.settings().ignorePlayerPlacedBlocks() && plugin.antiExploitTracker().consumePlaced(block)) {
            return;
        }
        int baseXp = SkillRules.blockXp(skill.get(), block);
        if (baseXp <= 0) {
            return;
        }
        // Must run before addXp and applyGatheringDrops, because it may consume a readied ability
        // whose 2.0 multiplier both of those use.
        double xpMultiplier = activateGatheringAbility(player, skill.get(), block);
        plugin.service().addXp(player, skill.get(), baseXp * xpMultiplier, "block:" + block.getType().name());
        applyGatheringDrops(player, block, tool, skill.get(), xpMultiplier);
        // Tree Feller is checked after activateGatheringAbility has had a chance to turn a readied
        // Tree Feller into an active one on this same log.
        if (skill.get() == MmoSkill.WOODCUTTING && SkillRules.isLog(block.getType()) && plugin.abilityManager().active(player, AbilityType.TREE_FELLER)) {
            fellTree(player, block, tool);
        }
        // maybeReplant only acts on fully grown Ageable crops, so other Herbalism blocks pass
        // through it unchanged.
        if (skill.get() == MmoSkill.HERBALISM) {
            maybeReplant(player, block);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onProjectileHit(ProjectileHitEvent event) {
        // Removal is deferred through the plugin scheduler instead of done here, so a damage event
        // for the same projectile can still take its context in combatContext. A projectile that
        // misses is cleaned up by this task.
        PluginSchedulers.run(plugin, () -> projectileContexts.remove(event.getEntity().getUniqueId()));
    }

    @EventHandler(ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        // Only TNT carrying the blast-mining marker counts. Ordinary TNT explosions give no XP and
        // keep their yield.
        if (!(event.getEntity() instanceof TNTPrimed tnt) || !tnt.getPersistentDataContainer().has(blastMiningKey, PersistentDataType.BYTE)) {
            return;
        }
        // The owner is stored as a string. playerByUuid gives empty for a missing, blank or
        // malformed value or an offline player, and the handler then stops.
        String rawOwner = tnt.getPersistentDataContainer().get(blastMiningOwnerKey, PersistentDataType.STRING);
        Player player = playerByUuid(rawOwner).orElse(null);
        if (player == null || !plugin.service().eligible(player, MmoSkill.MINING)) {
            return;
        }
        double xp = 0;
        for (Block block : event.blockList()) {
            // Placed blocks in the blast are skipped one by one, and consumePlaced clears their
            // mark even though they are destroyed here.
            if (plugin.settings().ignorePlayerPlacedBlocks() && plugin.antiExploitTracker().consumePlaced(block)) {
                continue;
            }
            xp += SkillRules.blockXp(MmoSkill.MINING, block) * BLAST_MINING_XP_MULTIPLIER;
        }
        // The XP cap grows with Mining level: 750 + level × 18. At level 10 the cap is 930, so a
        // blast summing to 1200 XP gives 930.
        double miningLevel = plugin.service().profile(player).effectiveLevel(MmoSkill.MINING);
        double boundedXp = Math.min(xp, 750 + miningLevel * 18);
        if (boundedXp > 0) {
            plugin.service().addXp(player, MmoSkill.MINING, boundedXp, "blast-mining");
            // Yield is only ever raised. An explosion already dropping more than 45% of its blocks
            // keeps its own value.
            event.setYield(Math.max(event.getYield(), 0.45f));
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        // Interact events also fire for the off hand. Only main-hand events continue, so one click
        // readies or triggers things once.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        Player player = event.getPlayer();
        // While the integration's block-ledger inspector is on for this player, clicks are left
        // alone.
        if (plugin.integrationManager().blockLedgerInspectorEnabled(player)) {
            return;
        }
        ItemStack item = player.getInventory().getItemInMainHand();
        // The air branch passes true so a flint and steel or fire charge can ready Blast Mining.
        // The block branch passes false, so clicking a block with those items never readies it. It
        // must be readied in the air and then used on TNT.
        switch (event.getAction()) {
            case RIGHT_CLICK_AIR -> readyByHeldItem(player, item, true);
            case RIGHT_CLICK_BLOCK -> {
                Block clicked = event.getClickedBlock();
                if (clicked == null) {
                    return;
                }
                // The handlers are tried in this order, and the first that returns true cancels
                // the vanilla interaction. A TNT click with a blast tool therefore never reaches
                // Repair or Salvage.
                if (handleBlastMining(player, clicked, item)) {
                    event.setCancelled(true);
                    return;
                }
                if (handleUtilityBlocks(player, clicked, item)) {
                    event.setCancelled(true);
                    return;
                }
                if (handleGreenTerra(player, clicked, item)) {
                    event.setCancelled(true);
                    return;
                }
                // Normal block interactions are context actions, not ability activators.
                if (shouldReadyAbilityFromClickedBlock(clicked.getType())) {
                    // Reached only when no special block handler took the click and the clicked
                    // block is not a container, switch or workstation.
                    readyByHeldItem(player, item, false);
                }
            }
            default -> {
            }
        }
    }

    /**
     * A null type gives false, so nothing is readied.
     */
    static boolean shouldReadyAbilityFromClickedBlock(Material clickedType) {
        return clickedType != null && !isAbilityReadyingSuppressedBlock(clickedType);
    }

    /**
     * Suffix checks cover whole block families across wood and colour variants. The switch below
     * lists single blocks, and anything not matched falls to false.
     */
    private static boolean isAbilityReadyingSuppressedBlock(Material clickedType) {
        String name = clickedType.name();
        if (name.endsWith("_DOOR") || name.endsWith("_TRAPDOOR") || name.endsWith("_FENCE_GATE")
                || name.endsWith("_BUTTON") || name.endsWith("_BED") || name.endsWith("_SIGN")
                || name.endsWith("_HANGING_SIGN") || name.endsWith("_SHULKER_BOX")
                || name.endsWith("_CANDLE") || name.endsWith("_CANDLE_CAKE")) {
            return true;
        }
        return switch (clickedType) {
            case CHEST, TRAPPED_CHEST, ENDER_CHEST, BARREL,
                    CRAFTING_TABLE, FURNACE, BLAST_FURNACE, SMOKER, BREWING_STAND, ENCHANTING_TABLE,
                    ANVIL, CHIPPED_ANVIL, DAMAGED_ANVIL, GRINDSTONE, SMITHING_TABLE, STONECUTTER,
                    LOOM, CARTOGRAPHY_TABLE, FLETCHING_TABLE, COMPOSTER, LECTERN,
                    CAULDRON, WATER_CAULDRON, LAVA_CAULDRON, POWDER_SNOW_CAULDRON,
                    BELL, LEVER, NOTE_BLOCK, JUKEBOX, FLOWER_POT, DECORATED_POT,
                    BEACON, HOPPER, DISPENSER, DROPPER, DAYLIGHT_DETECTOR,
                    REPEATER, COMPARATOR, RESPAWN_ANCHOR, BEEHIVE, BEE_NEST,
                    CAKE -> true;
            default -> false;
        };
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageEvent event) {
        // Non-player victims and zero-damage events are ignored. Fall damage goes to the roll or
        // fall path, and every other cause goes to the dodge path.
        if (!(event.getEntity() instanceof Player player) || event.getDamage() <= 0) {
            return;
        }
        if (event.getCause() == EntityDamageEvent.DamageCause.FALL) {
            handleAcrobaticsFall(player, event);
        } else {
            handleAcrobaticsDodge(player, event);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCombat(EntityDamageByEntityEvent event) {
        // Rupture ticks and ability splash call damage() from inside this listener, which
        // re-enters here. Skipping those events stops splash from chaining into more splash or
        // earning XP.
        if (skipSyntheticCombatEvent(applyingRuptureDamage, applyingAbilitySplashDamage)) {
            return;
        }
        if (!(event.getEntity() instanceof LivingEntity target) || event.getDamage() <= 0) {
            return;
        }
        // The context names the player who gets credit and the skill involved. Unknown melee
        // items, non-player shooters and unowned wolves give empty and are ignored.
        Optional<CombatContext> context = combatContext(event);
        if (context.isEmpty()) {
            return;
        }
        CombatContext combat = context.get();
        if (!plugin.service().eligible(combat.player(), combat.skill())) {
            return;
        }
        // Captured before applyCombatBonuses changes the damage, so XP is based on the unboosted
        // hit.
        double xpDamage = event.getDamage();
        applyCombatBonuses(event, combat, target);
        // XP is withheld for spawner-tagged targets when that setting is on, and when the
        // anti-exploit tracker refuses this attacker and target pair. Bonuses above apply either
        // way.
        if (!combatXpSuppressed(target) && plugin.antiExploitTracker().combatXpAllowed(combat.player(), target)) {
            plugin.service().addXp(combat.player(), combat.skill(), SkillRules.combatXp(target.getType(), xpDamage) * combat.xpMultiplier(), "combat:" + target.getType().name());
        }
        // Swords rupture on the direct target is keyed by the attacker's UUID. Serrated Strikes
        // splash below keys rupture by each victim instead.
        if (combat.skill() == MmoSkill.SWORDS && plugin.service().roll(MmoSkill.SWORDS, combat.player(), 66.0, BONUS_MAX_LEVEL)) {
            applyRupture(combat.player(), target, combat.player().getUniqueId(), 5);
        }
        // Wolf bonuses need both the Taming context and a wolf as the actual damager, so they only
        // run for a tamed wolf's own bites.
        if (combat.skill() == MmoSkill.TAMING && event.getDamager() instanceof Wolf wolf) {
            applyWolfBonuses(combat.player(), wolf, target, event);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onShoot(EntityShootBowEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        ItemStack bow = event.getBow();
        // Anything that is not a crossbow counts as Archery.
        MmoSkill skill = SkillRules.isCrossbow(bow) ? MmoSkill.CROSSBOWS : MmoSkill.ARCHERY;
        // The launch point and force are stored now so the damage handler can later scale XP by
        // travel distance and draw strength.
        projectileContexts.put(event.getProjectile().getUniqueId(), new ProjectileContext(player.getUniqueId(), skill, event.getForce(),
                event.getProjectile().getLocation().getX(), event.getProjectile().getLocation().getY(), event.getProjectile().getLocation().getZ()));
        // A readied Explosive Shot becomes active on release. applyActiveCombatAbility then finds
        // it active when the arrow lands.
        if (skill == MmoSkill.ARCHERY) {
            plugin.abilityManager().consumeReadied(player, AbilityType.EXPLOSIVE_SHOT);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onDeath(EntityDeathEvent event) {
        // Only kills credited to a player count. The weapon is read at death time, so the killer
        // must still hold a bow in the main hand.
        Player killer = event.getEntity().getKiller();
        if (killer == null) {
            return;
        }
        ItemStack weapon = killer.getInventory().getItemInMainHand();
        if (!SkillRules.isBow(weapon) || !plugin.service().eligible(killer, MmoSkill.ARCHERY)) {
            return;
        }
        // A successful Archery roll adds one arrow to the mob's drops.
        if (plugin.service().roll(MmoSkill.ARCHERY, killer, 100.0, BONUS_MAX_LEVEL)) {
            event.getDrops().add(new ItemStack(Material.ARROW, 1));
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onTame(EntityTameEvent event) {
        // Only player owners taming Animals earn XP. tamingXp gives 300 to any type it does not
        // list.
        if (!(event.getOwner() instanceof Player player) || !(event.getEntity() instanceof Animals animal)) {
            return;
        }
        plugin.service().addXp(player, MmoSkill.TAMING, tamingXp(animal.getType()), "tame:" + animal.getType().name());
    }

    @EventHandler(ignoreCancelled = true)
    public void onFish(PlayerFishEvent event) {
        // Other states such as casting, biting or reeling in without a catch give nothing.
        if (event.getState() != PlayerFishEvent.State.CAUGHT_FISH && event.getState() != PlayerFishEvent.State.CAUGHT_ENTITY) {
            return;
        }
        Player player = event.getPlayer();
        if (!plugin.service().eligible(player, MmoSkill.FISHING)) {
            return;
        }
        Entity caught = event.getCaught();
        // Shaking a hooked living mob drops one item from shakeDrop and gives a flat 50 XP on
        // success. The handler returns either way, so a hooked mob never gets catch XP. A
        // CAUGHT_ENTITY that is not living falls through to the catch XP below.
        if (caught instanceof LivingEntity living && event.getState() == PlayerFishEvent.State.CAUGHT_ENTITY) {
            if (plugin.service().roll(MmoSkill.FISHING, player, 75.0, BONUS_MAX_LEVEL)) {
                caught.getWorld().dropItemNaturally(caught.getLocation(), shakeDrop(living.getType()));
                plugin.service().addXp(player, MmoSkill.FISHING, 50.0, "fishing:shake");
            }
            return;
        }
        // The caught item's material sets the XP. Any other or a null catch gives the default 120
        // XP.
        double base = switch (caught instanceof Item caughtItem ? caughtItem.getItemStack().getType() : Material.AIR) {
            case PUFFERFISH -> 600.0;
            case TROPICAL_FISH -> 900.0;
            case SALMON -> 180.0;
            default -> 120.0;
        };
        plugin.service().addXp(player, MmoSkill.FISHING, base, "fishing:catch");
        // Treasure needs the setting on and a Fishing roll. The item's tier comes from
        // fishingTreasure and the player's level.
        if (plugin.settings().fishingTreasures() && plugin.service().roll(MmoSkill.FISHING, player, 4.0, BONUS_MAX_LEVEL)) {
            player.getWorld().dropItemNaturally(player.getLocation(), fishingTreasure(player));
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onInventoryOpen(InventoryOpenEvent event) {
        if (!(event.getPlayer() instanceof Player player)) {
            return;
        }
        // Only furnace and brewing-stand holders are recorded. Other inventories leave the map
        // alone.
        Object holder = event.getInventory().getHolder();
        if (holder instanceof Furnace furnace) {
            workstationOwners.put(BlockKey.from(furnace.getBlock()), player.getUniqueId());
        } else if (holder instanceof BrewingStand brewingStand) {
            workstationOwners.put(BlockKey.from(brewingStand.getBlock()), player.getUniqueId());
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onFurnaceSmelt(FurnaceSmeltEvent event) {
        // The owner must be online. Without an opener, or once they log off, the smelt passes
        // through unchanged.
        Player player = workstationOwner(event.getBlock()).flatMap(id -> java.util.Optional.ofNullable(Bukkit.getPlayer(id))).orElse(null);
        if (player == null) {
            return;
        }
        // Mining and Repair each get half of the smelting XP, and each one only if that skill is
        // eligible. A source worth 10 XP gives 5.0 to each.
        boolean miningEligible = plugin.service().eligible(player, MmoSkill.MINING);
        boolean repairEligible = plugin.service().eligible(player, MmoSkill.REPAIR);
        int xp = SkillRules.smeltingXp(event.getSource().getType());
        if (xp > 0) {
            if (miningEligible) {
                plugin.service().addXp(player, MmoSkill.MINING, xp / 2.0, "smelting:" + event.getSource().getType().name());
            }
            if (repairEligible) {
                plugin.service().addXp(player, MmoSkill.REPAIR, xp / 2.0, "smelting:" + event.getSource().getType().name());
            }
        }
        if (!plugin.service().eligible(player, MmoSkill.SMELTING)) {
            return;
        }
        int smeltingLevel = plugin.service().profile(player).effectiveLevel(MmoSkill.SMELTING);
        // A level of 0 blocks the extra item even when the roll succeeds.
        if (plugin.service().roll(MmoSkill.SMELTING, player, 50.0, BONUS_MAX_LEVEL) && smeltingLevel > 0) {
            ItemStack result = event.getResult().clone();
            // The result is cloned, grown by one and set back, with the count never above the
            // stack maximum. A 64-item stack stays at 64.
            result.setAmount(Math.min(result.getMaxStackSize(), result.getAmount() + 1));
            event.setResult(result);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onFurnaceBurn(FurnaceBurnEvent event) {
        Player player = workstationOwner(event.getBlock()).flatMap(id -> java.util.Optional.ofNullable(Bukkit.getPlayer(id))).orElse(null);
        if (player == null || !plugin.service().eligible(player, MmoSkill.SMELTING)) {
            return;
        }
        int level = plugin.service().profile(player).effectiveLevel(MmoSkill.SMELTING);
        // Thresholds are checked from the highest down, so only the largest multiplier that
        // applies is used. A burn time of 1600 becomes 6400 at the top tier. 10000 would become
        // 40000, which is clamped to 32767, the largest short value.
        if (level >= StormMmoProgression.scaledLegacyLevel(750)) {
            event.setBurnTime(Math.min(32767, event.getBurnTime() * 4));
        } else if (level >= StormMmoProgression.scaledLegacyLevel(500)) {
            event.setBurnTime(Math.min(32767, event.getBurnTime() * 3));
        } else if (level >= StormMmoProgression.scaledLegacyLevel(100)) {
            event.setBurnTime(Math.min(32767, event.getBurnTime() * 2));
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onBrew(BrewEvent event) {
        Player player = workstationOwner(event.getBlock()).flatMap(id -> java.util.Optional.ofNullable(Bukkit.getPlayer(id))).orElse(null);
        if (player != null && plugin.service().eligible(player, MmoSkill.ALCHEMY)) {
            plugin.service().addXp(player, MmoSkill.ALCHEMY, 250.0, "alchemy:brew");
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onConsume(PlayerItemConsumeEvent event) {
        Material type = event.getItem().getType();
        Player player = event.getPlayer();
        // Fish foods map to Fishing and farm foods to Herbalism, checked in that order. Any other
        // food returns early.
        MmoSkill skill = SkillRules.isFishFood(type) ? MmoSkill.FISHING : SkillRules.isFarmFood(type) ? MmoSkill.HERBALISM : null;
        if (skill == null || !plugin.service().eligible(player, skill)) {
            return;
        }
        // One hunger point per 20 levels, up to 5, using integer division. Level 45 gives rank 2,
        // and levels below 20 give nothing.
        int rank = Math.min(5, plugin.service().profile(player).effectiveLevel(skill) / 20);
        if (rank <= 0) {
            return;
        }
        // Handed to the plugin scheduler rather than set inside the handler. The food level is
        // read when the task runs, and the result is capped at the full bar of 20.
        PluginSchedulers.run(plugin, () -> player.setFoodLevel(Math.min(20, player.getFoodLevel() + rank)));
    }

    @EventHandler
    public void onTeleport(org.bukkit.event.player.PlayerTeleportEvent event) {
        plugin.antiExploitTracker().recordTeleport(event.getPlayer());
    }

    /**
     * The checks run in order and the first match wins: pickaxe, blast tool (only when allowed),
     * shovel, axe, sword, hoe, bow, then an empty hand. Any other item readies nothing.
     */
    private void readyByHeldItem(Player player, ItemStack item, boolean includeBlastMiningTool) {
        if (!plugin.settings().rightClickReadiesAbilities()) {
            return;
        }
        if (SkillRules.isPickaxe(item)) {
            plugin.abilityManager().ready(player, AbilityType.SUPER_BREAKER);
        } else if (includeBlastMiningTool && isBlastMiningTool(item)) {
            plugin.abilityManager().ready(player, AbilityType.BLAST_MINING);
        } else if (SkillRules.isShovel(item)) {
            plugin.abilityManager().ready(player, AbilityType.GIGA_DRILL_BREAKER);
        } else if (SkillRules.isAxe(item)) {
            // Sneaking with an axe readies Skull Splitter, and standing readies Tree Feller.
            plugin.abilityManager().ready(player, player.isSneaking() ? AbilityType.SKULL_SPLITTER : AbilityType.TREE_FELLER);
        } else if (SkillRules.isSword(item)) {
            plugin.abilityManager().ready(player, AbilityType.SERRATED_STRIKES);
        } else if (SkillRules.isHoe(item)) {
            plugin.abilityManager().ready(player, AbilityType.GREEN_TERRA);
        } else if (SkillRules.isBow(item)) {
            plugin.abilityManager().ready(player, AbilityType.EXPLOSIVE_SHOT);
        } else if (item == null || item.getType() == Material.AIR) {
            plugin.abilityManager().ready(player, AbilityType.BERSERK);
        }
    }

    /**
     * Returns the XP multiplier for this break. consumeReadied gives a present result when a
     * readied ability is started by this break, which gives 2.0 at once.
     */
    private double activateGatheringAbility(Player player, MmoSkill skill, Block block) {
        if (skill == MmoSkill.MINING && plugin.abilityManager().consumeReadied(player, AbilityType.SUPER_BREAKER).isPresent()) {
            return ACTIVE_GATHERING_XP_MULTIPLIER;
        }
        if (skill == MmoSkill.EXCAVATION && plugin.abilityManager().consumeReadied(player, AbilityType.GIGA_DRILL_BREAKER).isPresent()) {
            return ACTIVE_GATHERING_XP_MULTIPLIER;
        }
        // Tree Feller is only started here and does not change XP. onBlockBreak then checks
        // whether it is active to fell the tree.
        if (skill == MmoSkill.WOODCUTTING && SkillRules.isLog(block.getType())) {
            plugin.abilityManager().consumeReadied(player, AbilityType.TREE_FELLER);
        }
        // With nothing just started, an ability already running from an earlier break still gives
        // 2.0. Otherwise the result is 1.0.
        return ((skill == MmoSkill.MINING && plugin.abilityManager().active(player, AbilityType.SUPER_BREAKER))
                || (skill == MmoSkill.EXCAVATION && plugin.abilityManager().active(player, AbilityType.GIGA_DRILL_BREAKER)))
                ? ACTIVE_GATHERING_XP_MULTIPLIER : 1.0;
    }

    private void applyGatheringDrops(Player player, Block block, ItemStack tool, MmoSkill skill, double abilityMultiplier) {
        if (!plugin.settings().bonusDrops()) {
            return;
        }
        // The roll decides any extra drops at all. A multiplier above 1.0 only adds a second copy
        // on top of a successful roll, so an active ability alone gives nothing extra.
        boolean doubleDrop = plugin.service().roll(skill, player, 100.0, BONUS_MAX_LEVEL);
        int extraCopies = doubleDrop ? 1 : 0;
        if (abilityMultiplier > 1.0 && doubleDrop) {
            extraCopies++;
        }
        if (extraCopies <= 0) {
            return;
        }
        // Every extra copy drops a fresh clone of each natural drop, so the same stacks are never
        // dropped twice. The treasure and emerald rolls below are only reached after a successful
        // double-drop roll.
        Collection<ItemStack> drops = SkillRules.naturalDrops(block, tool);
        for (int index = 0; index < extraCopies; index++) {
            for (ItemStack drop : drops) {
                block.getWorld().dropItemNaturally(block.getLocation(), drop.clone());
            }
        }
        if (skill == MmoSkill.EXCAVATION && plugin.settings().excavationTreasures() && plugin.service().roll(MmoSkill.EXCAVATION, player, 8.0, BONUS_MAX_LEVEL)) {
            block.getWorld().dropItemNaturally(block.getLocation(), excavationTreasure(player));
        }
        if (skill == MmoSkill.HERBALISM && plugin.settings().hylianLuck() && plugin.service().roll(MmoSkill.HERBALISM, player, 10.0, BONUS_MAX_LEVEL)) {
            block.getWorld().dropItemNaturally(block.getLocation(), new ItemStack(Material.EMERALD, 1));
        }
    }

    private void fellTree(Player player, Block origin, ItemStack tool) {
        // Breadth-first walk from the broken log through all 26 neighbours of each block,
        // following logs and leaf-like blocks. The visited set keeps any block from being queued
        // twice.
        Set<BlockKey> visited = new HashSet<>();
        Queue<Block> queue = new ArrayDeque<>();
        queue.add(origin);
        visited.add(BlockKey.from(origin));
        int broken = 0;
        // The limit is checked once before each block is expanded. One expansion can break up to
        // 26 neighbours, so the final count can go past treeFellerMaxBlocks by that much.
        while (!queue.isEmpty() && broken < plugin.settings().treeFellerMaxBlocks()) {
            Block current = queue.remove();
            for (int x = -1; x <= 1; x++) {
                for (int y = -1; y <= 1; y++) {
                    for (int z = -1; z <= 1; z++) {
                        Block relative = current.getRelative(x, y, z);
                        BlockKey key = BlockKey.from(relative);
                        if (visited.contains(key) || (!SkillRules.isLog(relative.getType()) && !SkillRules.isLeafLike(relative.getType()))) {
                            continue;
                        }
                        visited.add(key);
                        queue.add(relative);
                        // The origin is left out because the normal break event already removes it
                        // and gives its drops and XP.
                        if (!relative.equals(origin)) {
                            for (ItemStack drop : SkillRules.naturalDrops(relative, tool)) {
                                relative.getWorld().dropItemNaturally(relative.getLocation(), drop);
                            }
                            // Only logs give XP here, and leaves only drop items. Placed logs are
                            // skipped when the setting is on, and their mark is cleared.
                            if (SkillRules.isLog(relative.getType())
                                    && !(plugin.settings().ignorePlayerPlacedBlocks() && plugin.antiExploitTracker().consumePlaced(relative))) {
                                plugin.service().addXp(player, MmoSkill.WOODCUTTING, SkillRules.blockXp(MmoSkill.WOODCUTTING, relative), "tree-feller");
                            }
                            // Set to air without physics updates, so removing one block does not
                            // change its neighbours while the walk is still going.
                            relative.setType(Material.AIR, false);
                            broken++;
                        }
                    }
                }
            }
        }
        // Tool wear is one point per 8 blocks broken, at least 1. 20 blocks cost 2, and even 0
        // extra blocks cost 1.
        damageItem(player.getInventory().getItemInMainHand(), Math.max(1, broken / 8));
    }

    private boolean handleBlastMining(Player player, Block clicked, ItemStack item) {
        // All three must hold: the feature is on, the block is TNT and a blast tool is held.
        // Otherwise the click is left for the other handlers.
        if (!plugin.settings().blastMiningEnabled() || clicked.getType() != Material.TNT || !isBlastMiningTool(item)) {
            return false;
        }
        // Needs a readied Blast Mining. If none was readied the result is false, and the TNT block
        // is left in place.
        return plugin.abilityManager().consumeReadied(player, AbilityType.BLAST_MINING).map(ready -> {
            clicked.setType(Material.AIR, false);
            TNTPrimed tnt = clicked.getWorld().spawn(clicked.getLocation().add(0.5, 0, 0.5), TNTPrimed.class);
            // Spawned at the block centre with a short fuse. The tags written below let
            // onEntityExplode recognise this TNT and find its owner.
            tnt.setFuseTicks(30);
            tnt.setYield(2.5f);
            tnt.setSource(player);
            tnt.getPersistentDataContainer().set(blastMiningKey, PersistentDataType.BYTE, (byte) 1);
            tnt.getPersistentDataContainer().set(blastMiningOwnerKey, PersistentDataType.STRING, player.getUniqueId().toString());
            damageItem(item, 1);
            player.playSound(player.getLocation(), Sound.ENTITY_TNT_PRIMED, 0.6f, 1.2f);
            return true;
        }).orElse(false);
    }

    /**
     * An iron block repairs the held item and a gold block salvages it. The returned boolean tells
     * onInteract whether to cancel the click.
     */
    private boolean handleUtilityBlocks(Player player, Block clicked, ItemStack item) {
        if (clicked.getType() == Material.IRON_BLOCK) {
            return repair(player, item);
        }
        if (clicked.getType() == Material.GOLD_BLOCK) {
            return salvage(player, item);
        }
        return false;
    }

    private static boolean isBlastMiningTool(ItemStack item) {
        return item != null && (item.getType() == Material.FLINT_AND_STEEL || item.getType() == Material.FIRE_CHARGE);
    }

    private boolean repair(Player player, ItemStack item) {
        if (!plugin.service().eligible(player, MmoSkill.REPAIR)) {
            return false;
        }
        // Items without durability meta or without damage return false, so the iron-block click
        // goes on to vanilla handling.
        if (item == null || !(item.getItemMeta() instanceof Damageable damageable) || damageable.getDamage() <= 0) {
            return false;
        }
        Optional<Material> repairMaterial = SkillRules.repairMaterial(item.getType());
        // A missing repair material or an empty supply still returns true. The click is cancelled
        // and the player gets a message instead of a repair.
        if (repairMaterial.isEmpty() || !consume(player.getInventory(), repairMaterial.get(), 1)) {
            player.sendMessage("StormMMO repair needs " + repairMaterial.map(Enum::name).orElse("a valid material") + ".");
            return true;
        }
        int level = plugin.service().profile(player).effectiveLevel(MmoSkill.REPAIR);
        // Mastery runs from 1.0 at level 0 to 3.0 at level 100 and above. Level 50 gives 2.0.
        double mastery = 1.0 + Math.min(2.0, 2.0 * (double) level / BONUS_MAX_LEVEL);
        // Restores a quarter of max durability times mastery, at least 1. With a max durability of
        // 250 at level 50 that is 125 points, giving 1000 Repair XP.
        int restored = Math.max(1, (int) Math.round(item.getType().getMaxDurability() * 0.25 * mastery));
        damageable.setDamage(Math.max(0, damageable.getDamage() - restored));
        // A copy of the keys is walked so that removing enchantments does not change the set being
        // iterated.
        if (!plugin.settings().repairKeepsEnchants()) {
            Set.copyOf(damageable.getEnchants().keySet()).forEach(damageable::removeEnchant);
        }
        item.setItemMeta(damageable);
        plugin.service().addXp(player, MmoSkill.REPAIR, restored * 8.0, "repair:" + item.getType().name());
        player.playSound(player.getLocation(), Sound.BLOCK_ANVIL_USE, 0.5f, 1.4f);
        return true;
    }

    private boolean salvage(Player player, ItemStack item) {
        if (!plugin.service().eligible(player, MmoSkill.SALVAGE)) {
            return false;
        }
        // Only non-empty stacks that have a repair material can be salvaged. Anything else returns
        // false and the click is not cancelled.
        if (item == null || item.getType() == Material.AIR || item.getAmount() <= 0) {
            return false;
        }
        Optional<Material> material = SkillRules.repairMaterial(item.getType());
        if (material.isEmpty()) {
            return false;
        }
        int level = plugin.service().profile(player).effectiveLevel(MmoSkill.SALVAGE);
        // Computed before the stack shrinks, so the durability of the item being salvaged is still
        // readable.
        int amount = salvageMaterialAmount(item, level);
        ItemMeta originalMeta = item.getItemMeta();
        // One item leaves the stack per click. The meta was taken beforehand so its enchantments
        // can still go onto a book.
        item.setAmount(item.getAmount() - 1);
        player.getWorld().dropItemNaturally(player.getLocation(), new ItemStack(material.get(), amount));
        // An enchanted book is produced only with the setting on, an enchanted item and a Salvage
        // roll. Every enchantment is copied at its level, and the final true argument allows
        // levels above the normal maximum.
        if (plugin.settings().salvageExtractsEnchants() && originalMeta != null && !originalMeta.getEnchants().isEmpty()
                && plugin.service().roll(MmoSkill.SALVAGE, player, 32.5, BONUS_MAX_LEVEL)) {
            ItemStack book = new ItemStack(Material.ENCHANTED_BOOK, 1);
            ItemMeta meta = book.getItemMeta();
            if (meta instanceof EnchantmentStorageMeta storageMeta) {
                originalMeta.getEnchants().forEach((enchantment, enchantLevel) -> storageMeta.addStoredEnchant(enchantment, enchantLevel, true));
                book.setItemMeta(storageMeta);
                player.getWorld().dropItemNaturally(player.getLocation(), book);
            }
        }
        player.playSound(player.getLocation(), Sound.BLOCK_GRINDSTONE_USE, 0.5f, 1.2f);
        return true;
    }

    /**
     * A null item yields 1, the same as the smallest result of the full calculation.
     */
    static int salvageMaterialAmount(ItemStack item, int level) {
        if (item == null) {
            return 1;
        }
        return salvageMaterialAmount(item.getType(), level, remainingDurabilityRatio(item));
    }

    /**
     * Yield = recipe units × remaining durability × skill yield, floored and clamped to between 1
     * and the recipe units. A chestplate of 8 units at half durability and level 100 gives floor(8
     * × 0.5 × 0.75) = 3.
     */
    static int salvageMaterialAmount(Material type, int level, double durabilityRatio) {
        int recipeUnits = salvageRecipeUnits(type);
        double safeDurabilityRatio = Math.max(0.0, Math.min(1.0, durabilityRatio));
        // Skill yield starts at 0.25 and gains 0.005 per level up to 0.75 at level 100. Negative
        // levels count as 0.
        double skillYield = 0.25 + Math.min(0.50, Math.max(0, level) / 200.0);
        return Math.max(1, Math.min(recipeUnits, (int) Math.floor(recipeUnits * safeDurabilityRatio * skillYield)));
    }

    /**
     * Name suffixes give the amount for each piece shape across all tiers. The listed
     * single-material items give 1, checked first so NETHERITE_ gear never takes the suffix
     * amounts. Unlisted types also give 1.
     */
    private static int salvageRecipeUnits(Material type) {
        String name = type.name();
        if (name.startsWith("NETHERITE_") || name.equals("ELYTRA") || name.equals("TRIDENT") || name.equals("MACE") || name.equals("SHEARS") || name.equals("FLINT_AND_STEEL")) {
            return 1;
        }
        if (name.endsWith("_CHESTPLATE")) {
            return 8;
        }
        if (name.endsWith("_LEGGINGS")) {
            return 7;
        }
        if (name.endsWith("_HELMET")) {
            return 5;
        }
        if (name.endsWith("_BOOTS")) {
            return 4;
        }
        if (name.endsWith("_PICKAXE") || name.endsWith("_AXE")) {
            return 3;
        }
        if (name.endsWith("_SWORD") || name.endsWith("_HOE")) {
            return 2;
        }
        if (name.endsWith("_SHOVEL")) {
            return 1;
        }
        return switch (type) {
            case SHIELD -> 6;
            case BOW -> 3;
            case CROSSBOW, FISHING_ROD -> 2;
            default -> 1;
        };
    }

    /**
     * Items without durability meta or without max durability count as fully intact (1.0).
     */
    private static double remainingDurabilityRatio(ItemStack item) {
        if (!(item.getItemMeta() instanceof Damageable damageable) || item.getType().getMaxDurability() <= 0) {
            return 1.0;
        }
        double remaining = item.getType().getMaxDurability() - damageable.getDamage();
        // A max durability of 250 with 100 damage gives 0.6. The clamp keeps odd damage values
        // inside 0 to 1.
        return Math.max(0.0, Math.min(1.0, remaining / item.getType().getMaxDurability()));
    }

    private boolean handleGreenTerra(Player player, Block clicked, ItemStack item) {
        if (!SkillRules.isHoe(item) || !plugin.service().eligible(player, MmoSkill.HERBALISM)) {
            return false;
        }
        // Clicking with a hoe turns a readied Green Terra into an active one before checking.
        // Without an active Green Terra the click falls through to normal readying.
        plugin.abilityManager().consumeReadied(player, AbilityType.GREEN_TERRA);
        if (!plugin.abilityManager().active(player, AbilityType.GREEN_TERRA)) {
            return false;
        }
        // Only dirt, grass and coarse dirt are tilled, each for 20 XP. Other blocks return false
        // even with the ability running.
        if (clicked.getType() == Material.DIRT || clicked.getType() == Material.GRASS_BLOCK || clicked.getType() == Material.COARSE_DIRT) {
            clicked.setType(Material.FARMLAND, true);
            plugin.service().addXp(player, MmoSkill.HERBALISM, 20.0, "green-terra");
            return true;
        }
        return false;
    }

    private void maybeReplant(Player player, Block block) {
        // Only fully grown crops are replanted, so breaking young crops never uses up seeds.
        if (!(block.getBlockData() instanceof Ageable ageable) || ageable.getAge() < ageable.getMaximumAge()) {
            return;
        }
        // Either a Herbalism roll or an active Green Terra is enough. Replanting then needs the
        // matching seed in the inventory.
        if (!plugin.service().roll(MmoSkill.HERBALISM, player, 100.0, BONUS_MAX_LEVEL) && !plugin.abilityManager().active(player, AbilityType.GREEN_TERRA)) {
            return;
        }
        // seedFor gives AIR for crops it does not know, and those are never replanted.
        Material seed = seedFor(block.getType());
        if (seed == Material.AIR || !consume(player.getInventory(), seed, 1)) {
            return;
        }
        Material cropType = block.getType();
        // Deferred through the scheduler so it runs after this break has removed the crop. The
        // block is then set back to the crop type and its age reset to 0.
        PluginSchedulers.run(plugin, () -> {
            block.setType(cropType, false);
            BlockData blockData = block.getBlockData();
            if (blockData instanceof Ageable replanted) {
                replanted.setAge(0);
                block.setBlockData(replanted, false);
            }
        });
    }

    private void handleAcrobaticsFall(Player player, EntityDamageEvent event) {
        // No roll or XP right after a teleport or for repeated falls, as judged by the
        // anti-exploit tracker. Those falls take normal damage.
        if (!plugin.service().eligible(player, MmoSkill.ACROBATICS)
                || plugin.antiExploitTracker().teleportLocked(player)
                || plugin.antiExploitTracker().repeatedFall(player)) {
            return;
        }
        double damage = event.getDamage();
        boolean graceful = player.isSneaking();
        double chanceMax = graceful ? 100.0 : 100.0;
        // A successful roll cancels all fall damage and gives 80 XP per damage point. A failed
        // roll keeps the damage and gives 120 per point. A 5-damage fall gives 400 or 600.
        if (plugin.service().roll(MmoSkill.ACROBATICS, player, chanceMax, BONUS_MAX_LEVEL)) {
            event.setCancelled(true);
            plugin.service().addXp(player, MmoSkill.ACROBATICS, damage * 80.0, "acrobatics:roll");
            player.sendMessage("StormMMO Roll");
        } else {
            plugin.service().addXp(player, MmoSkill.ACROBATICS, damage * 120.0, "acrobatics:fall");
        }
    }

    private void handleAcrobaticsDodge(Player player, EntityDamageEvent event) {
        if (!plugin.service().eligible(player, MmoSkill.ACROBATICS)) {
            return;
        }
        // A successful dodge halves the damage and gives 60 XP per point of the original damage. 8
        // damage becomes 4 and gives 480 XP.
        if (plugin.service().roll(MmoSkill.ACROBATICS, player, 20.0, BONUS_MAX_LEVEL)) {
            double oldDamage = event.getDamage();
            event.setDamage(oldDamage * 0.5);
            plugin.service().addXp(player, MmoSkill.ACROBATICS, oldDamage * 60.0, "acrobatics:dodge");
        }
    }

    /**
     * Direct player hits use the melee skill of the held item. Projectiles use their stored shot
     * context first, then fall back to the shooter. Tamed wolves credit their owner under Taming,
     * and all other damagers give empty.
     */
    private Optional<CombatContext> combatContext(EntityDamageByEntityEvent event) {
        if (event.getDamager() instanceof Player player) {
            ItemStack item = player.getInventory().getItemInMainHand();
            MmoSkill skill = meleeSkill(item);
            return skill == null ? Optional.empty() : Optional.of(new CombatContext(player, skill, item, 1.0));
        }
        if (event.getDamager() instanceof Projectile projectile) {
            // The context is removed on the first hit, so a projectile hitting several times only
            // uses its distance and force scaling once.
            ProjectileContext projectileContext = projectileContexts.remove(projectile.getUniqueId());
            ProjectileSource shooter = projectile.getShooter();
            if (projectileContext != null && Bukkit.getPlayer(projectileContext.playerId()) != null) {
                Player contextPlayer = Bukkit.getPlayer(projectileContext.playerId());
                // Distance is measured from the stored launch point to the projectile's current
                // position in its current world.
                double distance = projectile.getLocation().distance(projectileContext.origin(projectile));
                double distanceMultiplier = 1.0 + Math.min(distance, 50.0) * 0.025;
                // Every block travelled adds 2.5% XP, up to 50 blocks (×2.25). Archery force is
                // doubled and capped at 1.0, so draws of 0.5 and above count fully. At 20 blocks
                // with force 0.4 the multiplier is 1.5 × 0.8 = 1.2.
                double forceMultiplier = projectileContext.skill() == MmoSkill.ARCHERY ? Math.min(projectileContext.force() * 2.0, 1.0) : 1.0;
                return Optional.of(new CombatContext(contextPlayer, projectileContext.skill(), contextPlayer.getInventory().getItemInMainHand(), distanceMultiplier * forceMultiplier));
            }
            // Without a stored context the shooter's current main-hand item decides between
            // Crossbows and Archery, and XP is not scaled.
            if (shooter instanceof Player archer) {
                MmoSkill skill = projectile instanceof AbstractArrow && SkillRules.isCrossbow(archer.getInventory().getItemInMainHand()) ? MmoSkill.CROSSBOWS : MmoSkill.ARCHERY;
                return Optional.of(new CombatContext(archer, skill, archer.getInventory().getItemInMainHand(), 1.0));
            }
        }
        // The bone stands in as the weapon for wolf attacks, since the owner's held item plays no
        // part.
        if (event.getDamager() instanceof Wolf wolf && wolf.getOwner() instanceof Player owner) {
            return Optional.of(new CombatContext(owner, MmoSkill.TAMING, new ItemStack(Material.BONE), 1.0));
        }
        return Optional.empty();
    }

    /**
     * An empty hand gives Unarmed. A held item that matches no weapon check gives null, and
     * combatContext then gives empty.
     */
    private MmoSkill meleeSkill(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) {
            return MmoSkill.UNARMED;
        }
        if (SkillRules.isSword(item)) {
            return MmoSkill.SWORDS;
        }
        if (SkillRules.isAxe(item)) {
            return MmoSkill.AXES;
        }
        if (SkillRules.isMace(item)) {
            return MmoSkill.MACES;
        }
        if (SkillRules.isSpear(item)) {
            return MmoSkill.SPEARS;
        }
        if (SkillRules.isTrident(item)) {
            return MmoSkill.TRIDENTS;
        }
        return null;
    }

    private void applyCombatBonuses(EntityDamageByEntityEvent event, CombatContext combat, LivingEntity target) {
        // All bonuses read event.getDamage() before it is changed on the setDamage line, so each
        // one scales with the original hit.
        int level = plugin.service().profile(combat.player()).effectiveLevel(combat.skill());
        double bonus = passiveCombatBonus(combat.skill(), level, event.getDamage());
        // Limit Break is added to the flat passive bonus before the Axes critical and Berserk
        // terms below.
        bonus += limitBreakBonus(combat.player(), target, combat.skill());
        // An Axes critical adds the full hit against mobs and half against players. 6 damage with
        // a level-50 passive of 2.0 and a crit becomes 14 against a mob.
        if (combat.skill() == MmoSkill.AXES && plugin.service().roll(MmoSkill.AXES, combat.player(), 37.5, BONUS_MAX_LEVEL)) {
            bonus += event.getDamage() * (target instanceof Player ? 0.5 : 1.0);
        }
        if (combat.skill() == MmoSkill.UNARMED && plugin.abilityManager().active(combat.player(), AbilityType.BERSERK)) {
            bonus += event.getDamage() * 0.50;
        }
        // Damage is clamped at 0, then active abilities and secondary effects follow. Splash
        // damage in the next step therefore scales from the boosted value.
        event.setDamage(Math.max(0.0, event.getDamage() + bonus));
        applyActiveCombatAbility(event, combat, target);
        applySecondaryCombatEffects(combat, target);
    }

    /**
     * Level is capped through StormMmoProgression first. Melee skills give a flat bonus that grows
     * with level, and bows and crossbows give a share of the hit. Swords at level 50 add 2.0,
     * reaching 4.0 at level 100.
     */
    static double passiveCombatBonus(MmoSkill skill, int level, double baseDamage) {
        int cappedLevel = StormMmoProgression.capLevel(level);
        double safeDamage = Math.max(0.0, baseDamage);
        return switch (skill) {
            case SWORDS, MACES, TRIDENTS -> Math.min(4.0, cappedLevel / 25.0);
            case AXES -> Math.min(4.0, cappedLevel / 25.0);
            case UNARMED -> Math.min(6.0, cappedLevel / 16.0);
            // Ranged bonus is the damage times level/125, with the share capped at 0.80 and the
            // bonus at 5.0. 6 damage at level 50 adds 2.4.
            case ARCHERY, CROSSBOWS -> Math.min(5.0, safeDamage * Math.min(0.80, cappedLevel / 125.0));
            case SPEARS -> Math.min(2.5, cappedLevel / 40.0);
            default -> 0.0;
        };
    }

    /**
     * Only Swords, Axes, Unarmed and Archery have an active combat ability. Other skills stop
     * here.
     */
    private void applyActiveCombatAbility(EntityDamageByEntityEvent event, CombatContext combat, LivingEntity target) {
        AbilityType ability = switch (combat.skill()) {
            case SWORDS -> AbilityType.SERRATED_STRIKES;
            case AXES -> AbilityType.SKULL_SPLITTER;
            case UNARMED -> AbilityType.BERSERK;
            case ARCHERY -> AbilityType.EXPLOSIVE_SHOT;
            default -> null;
        };
        if (ability == null) {
            return;
        }
        // A readied ability of the matching kind is started by this hit. The checks below apply
        // only while it is active.
        plugin.abilityManager().consumeReadied(combat.player(), ability);
        if (!plugin.abilityManager().active(combat.player(), ability)) {
            return;
        }
        if (ability == AbilityType.EXPLOSIVE_SHOT) {
            applyExplosiveShot(event, combat, target);
            return;
        }
        if (ability == AbilityType.SERRATED_STRIKES || ability == AbilityType.SKULL_SPLITTER) {
            // Serrated Strikes deals a quarter of the hit to each nearby entity and Skull Splitter
            // deals half. An 8-damage hit splashes 2 or 4.
            double divisor = ability == AbilityType.SERRATED_STRIKES ? 4.0 : 2.0;
            // The flag is cleared in finally so an exception during splash cannot leave every
            // later combat event ignored.
            applyingAbilitySplashDamage = true;
            try {
                for (Entity nearby : target.getNearbyEntities(2.5, 2.5, 2.5)) {
                    // The attacker and the main target are excluded, so only bystanders within 2.5
                    // blocks take splash.
                    if (nearby instanceof LivingEntity living && !nearby.equals(combat.player()) && !nearby.equals(target)) {
                        living.damage(event.getDamage() / divisor, combat.player());
                        if (ability == AbilityType.SERRATED_STRIKES) {
                            applyRupture(combat.player(), living, living.getUniqueId(), 5);
                        }
                    }
                }
            } finally {
                applyingAbilitySplashDamage = false;
            }
        }
    }

    private void applyExplosiveShot(EntityDamageByEntityEvent event, CombatContext combat, LivingEntity target) {
        // Explosive Shot splash is never below 1.0. A 10-damage hit splashes 3.5 to each bystander
        // within 2.75 blocks, and a 2-damage hit splashes 1.0.
        applyingAbilitySplashDamage = true;
        try {
            double splashDamage = Math.max(1.0, event.getDamage() * EXPLOSIVE_SHOT_SPLASH_MULTIPLIER);
            for (Entity nearby : target.getNearbyEntities(2.75, 2.75, 2.75)) {
                if (nearby instanceof LivingEntity living && !nearby.equals(combat.player()) && !nearby.equals(target)) {
                    living.damage(splashDamage, combat.player());
                }
            }
        } finally {
            applyingAbilitySplashDamage = false;
        }
        target.getWorld().playSound(target.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 0.5f, 1.25f);
    }

    /**
     * True while either kind of plugin-dealt damage is in progress.
     */
    static boolean skipSyntheticCombatEvent(boolean applyingRuptureDamage, boolean applyingAbilitySplashDamage) {
        return applyingRuptureDamage || applyingAbilitySplashDamage;
    }

    /**
     * Only the first matching branch can run, so each hit applies at most one secondary effect.
     */
    private void applySecondaryCombatEffects(CombatContext combat, LivingEntity target) {
        if (combat.skill() == MmoSkill.ARCHERY && target instanceof Player targetPlayer && plugin.service().roll(MmoSkill.ARCHERY, combat.player(), 50.0, BONUS_MAX_LEVEL)) {
            targetPlayer.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, 200, 0, false, true, true));
        } else if (combat.skill() == MmoSkill.MACES && plugin.service().roll(MmoSkill.MACES, combat.player(), 33.0, BONUS_MAX_LEVEL)) {
            target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, target instanceof Player ? 20 : 30, target instanceof Player ? 1 : 2));
        } else if (combat.skill() == MmoSkill.SPEARS && plugin.service().roll(MmoSkill.SPEARS, combat.player(), 50.0, BONUS_MAX_LEVEL)) {
            combat.player().addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 100, 2));
        } else if (combat.skill() == MmoSkill.UNARMED && target instanceof Player victim && plugin.service().profile(combat.player()).effectiveLevel(MmoSkill.UNARMED) >= StormMmoProgression.scaledLegacyLevel(250) && plugin.service().roll(MmoSkill.UNARMED, combat.player(), 33.0, BONUS_MAX_LEVEL)) {
            disarm(combat.player(), victim);
        }
    }

    /**
     * Extra damage for combat-category skills. Against mobs it applies only with the PvE setting
     * on, and it scales with rank and the target's armour.
     */
    private double limitBreakBonus(Player attacker, LivingEntity target, MmoSkill skill) {
        if (!(target instanceof Player) && !plugin.settings().limitBreakPve()) {
            return 0.0;
        }
        if (skill.category() != SkillCategory.COMBAT) {
            return 0.0;
        }
        // Rank is one per 20 levels, up to 5. Level 45 gives rank 2, so a target in full diamond
        // takes 2 × 1.0 = 2.0 extra.
        int rank = Math.min(5, plugin.service().profile(attacker).effectiveLevel(skill) / 20);
        if (rank <= 0) {
            return 0.0;
        }
        return rank * armorModifier(target);
    }

    /**
     * Armour pieces are scored by material and the total is mapped to a step of 0.25, 0.50, 0.75
     * or 1.0. Targets without equipment count as 1.0.
     */
    private double armorModifier(LivingEntity target) {
        if (target.getEquipment() == null) {
            return 1.0;
        }
        int quality = 0;
        // Full leather scores 4 (0.25), full iron 8 (0.50), full diamond 24 (1.0). Null slots and
        // unlisted materials add nothing.
        for (ItemStack armor : target.getEquipment().getArmorContents()) {
            if (armor == null) {
                continue;
            }
            String name = armor.getType().name();
            if (name.startsWith("NETHERITE_")) {
                quality += 12;
            } else if (name.startsWith("DIAMOND_")) {
                quality += 6;
            } else if (name.startsWith("GOLDEN_") || name.startsWith("CHAINMAIL_")) {
                quality += 3;
            } else if (name.startsWith("IRON_")) {
                quality += 2;
            } else if (name.startsWith("LEATHER_")) {
                quality += 1;
            }
        }
        if (quality <= 4) {
            return 0.25;
        }
        if (quality <= 8) {
            return 0.50;
        }
        if (quality <= 12) {
            return 0.75;
        }
        return 1.0;
    }

    /**
     * Bleeds the target on a repeating scheduler task. The first tick comes after 10 server ticks
     * and then every 10 after that.
     */
    private void applyRupture(Player source, LivingEntity target, UUID key, int seconds) {
        // Two damage ticks per second, each half a second apart. 5 seconds gives 10 ticks, 7.5
        // damage to a mob or 2.0 to a player.
        int ticks = seconds * 2;
        java.util.concurrent.atomic.AtomicReference<BukkitTask> taskRef = new java.util.concurrent.atomic.AtomicReference<>();
        int[] remainingTicks = {ticks};
        // The task cancels itself through the reference once the count runs out or the target dies
        // or becomes invalid. The reference is set right after scheduling, before the first run.
        taskRef.set(PluginSchedulers.runTimer(plugin, () -> {
            if (remainingTicks[0] <= 0 || !target.isValid() || target.isDead()) {
                BukkitTask task = taskRef.get();
                if (task != null) {
                    task.cancel();
                }
                return;
            }
            // The flag stops onCombat from treating the bleed as a new attack.
            applyingRuptureDamage = true;
            try {
                target.damage(target instanceof Player ? 0.2 : 0.75, source);
            } finally {
                applyingRuptureDamage = false;
            }
            remainingTicks[0]--;
        }, 10L, 10L));
    }

    /**
     * Effects stack in this order. The heal uses the already doubled damage, and the flat +2 comes
     * after the doubling.
     */
    private void applyWolfBonuses(Player owner, Wolf wolf, LivingEntity target, EntityDamageByEntityEvent event) {
        int level = plugin.service().profile(owner).effectiveLevel(MmoSkill.TAMING);
        // The damage-doubling roll needs the scaled Taming threshold first.
        if (level >= StormMmoProgression.scaledLegacyLevel(150) && plugin.service().roll(MmoSkill.TAMING, owner, 100.0, BONUS_MAX_LEVEL)) {
            event.setDamage(event.getDamage() * 2.0);
        }
        // Half of the bites at or above the threshold heal the wolf by the hit's damage, capped at
        // its max health.
        if (level >= StormMmoProgression.scaledLegacyLevel(200) && Math.random() < 0.50) {
            AttributeInstance maxHealth = wolf.getAttribute(Attribute.MAX_HEALTH);
            if (maxHealth != null) {
                wolf.setHealth(Math.min(maxHealth.getValue(), wolf.getHealth() + event.getDamage()));
            }
        }
        if (level >= StormMmoProgression.scaledLegacyLevel(750)) {
            event.setDamage(event.getDamage() + 2.0);
        }
        // One bite in ten at or above the threshold scales the target's current velocity by 1.5.
        // Otherwise velocity is multiplied by 1.0 and stays the same.
        target.setVelocity(target.getVelocity().multiply(level >= StormMmoProgression.scaledLegacyLevel(200) && Math.random() < 0.10 ? 1.5 : 1.0));
    }

    /**
     * Moves the victim's main-hand item onto the ground at their feet and tells both players. An
     * empty hand is left alone.
     */
    private void disarm(Player attacker, Player target) {
        ItemStack held = target.getInventory().getItemInMainHand();
        if (held.getType() == Material.AIR) {
            return;
        }
        target.getInventory().setItemInMainHand(new ItemStack(Material.AIR));
        target.getWorld().dropItemNaturally(target.getLocation(), held);
        attacker.sendMessage("StormMMO Disarm");
        target.sendMessage("You were disarmed by " + attacker.getName() + ".");
    }

    /**
     * Adds wear capped at the material's max durability. Items without durability meta are
     * ignored.
     */
    private void damageItem(ItemStack item, int amount) {
        if (item == null || !(item.getItemMeta() instanceof Damageable damageable)) {
            return;
        }
        damageable.setDamage(Math.min(item.getType().getMaxDurability(), damageable.getDamage() + amount));
        item.setItemMeta(damageable);
    }

    /**
     * First counts the material across the whole inventory, and returns false without touching
     * anything if there is not enough. Then it takes from stacks in slot order, changing them in
     * place.
     */
    private boolean consume(PlayerInventory inventory, Material material, int amount) {
        int available = 0;
        for (ItemStack stack : inventory.getContents()) {
            if (stack != null && stack.getType() == material) {
                available += stack.getAmount();
            }
        }
        if (available < amount) {
            return false;
        }
        int remaining = amount;
        for (ItemStack stack : inventory.getContents()) {
            if (stack == null || stack.getType() != material) {
                continue;
            }
            int take = Math.min(remaining, stack.getAmount());
            stack.setAmount(stack.getAmount() - take);
            remaining -= take;
            if (remaining <= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps a grown crop block to the item that replants it. AIR means no replant.
     */
    private Material seedFor(Material crop) {
        return switch (crop) {
            case WHEAT -> Material.WHEAT_SEEDS;
            case CARROTS -> Material.CARROT;
            case POTATOES -> Material.POTATO;
            case BEETROOTS -> Material.BEETROOT_SEEDS;
            case NETHER_WART -> Material.NETHER_WART;
            default -> Material.AIR;
        };
    }

    /**
     * Tiers are checked from highest down against scaled levels, so the best reached tier wins.
     * Below the lowest tier the player gets one bone.
     */
    private ItemStack excavationTreasure(Player player) {
        int level = plugin.service().profile(player).effectiveLevel(MmoSkill.EXCAVATION);
        if (level >= StormMmoProgression.scaledLegacyLevel(900)) {
            return new ItemStack(Material.DIAMOND, 1);
        }
        if (level >= StormMmoProgression.scaledLegacyLevel(500)) {
            return new ItemStack(Material.NAME_TAG, 1);
        }
        if (level >= StormMmoProgression.scaledLegacyLevel(250)) {
            return new ItemStack(Material.GLOWSTONE_DUST, 2);
        }
        return new ItemStack(Material.BONE, 1);
    }

    /**
     * Same tiered pattern as excavation treasure. Below the lowest threshold the drop is three
     * lapis lazuli.
     */
    private ItemStack fishingTreasure(Player player) {
        int level = plugin.service().profile(player).effectiveLevel(MmoSkill.FISHING);
        if (level >= StormMmoProgression.scaledLegacyLevel(900)) {
            return new ItemStack(Material.DIAMOND, 1);
        }
        if (level >= StormMmoProgression.scaledLegacyLevel(650)) {
            return new ItemStack(Material.NAUTILUS_SHELL, 1);
        }
        if (level >= StormMmoProgression.scaledLegacyLevel(350)) {
            return new ItemStack(Material.NAME_TAG, 1);
        }
        return new ItemStack(Material.LAPIS_LAZULI, 3);
    }

    /**
     * Entity types not listed give one bone.
     */
    private ItemStack shakeDrop(EntityType type) {
        return switch (type) {
            case BLAZE -> new ItemStack(Material.BLAZE_ROD, 1);
            case CREEPER -> new ItemStack(Material.GUNPOWDER, 1);
            case ENDERMAN -> new ItemStack(Material.ENDER_PEARL, 1);
            case GHAST -> new ItemStack(Material.GHAST_TEAR, 1);
            case IRON_GOLEM -> new ItemStack(Material.IRON_INGOT, 1);
            case SHULKER -> new ItemStack(Material.SHULKER_SHELL, 1);
            case WITHER_SKELETON -> new ItemStack(Material.COAL, 2);
            default -> new ItemStack(Material.BONE, 1);
        };
    }

    /**
     * Flat Taming XP per tame by animal type. Unlisted Animals give 300.
     */
    private double tamingXp(EntityType type) {
        return switch (type) {
            case HORSE, DONKEY, MULE, SKELETON_HORSE, ZOMBIE_HORSE -> 1000.0;
            case PARROT -> 1100.0;
            case CAT, OCELOT -> 500.0;
            case WOLF, GOAT -> 250.0;
            case BEE -> 100.0;
            default -> 300.0;
        };
    }

    /**
     * Both conditions must hold: the setting is on and the target carries the spawner tag set in
     * onCreatureSpawn.
     */
    private boolean combatXpSuppressed(LivingEntity target) {
        return plugin.settings().suppressSpawnerMobXp() && target.getPersistentDataContainer().has(spawnerMobKey, PersistentDataType.BYTE);
    }

    /**
     * Empty when nobody has opened this workstation since it was placed or the server started.
     */
    private java.util.Optional<UUID> workstationOwner(Block block) {
        return java.util.Optional.ofNullable(workstationOwners.get(BlockKey.from(block)));
    }

    private java.util.Optional<Player> playerByUuid(String rawUuid) {
        if (rawUuid == null || rawUuid.isBlank()) {
            return java.util.Optional.empty();
        }
        // UUID.fromString throws on malformed text, and that is turned into an empty result here.
        try {
            return java.util.Optional.ofNullable(Bukkit.getPlayer(UUID.fromString(rawUuid)));
        } catch (IllegalArgumentException ignored) {
            return java.util.Optional.empty();
        }
    }

    /**
     * Who gets combat credit, under which skill, and the factor applied to the combat XP.
     */
    private record CombatContext(Player player, MmoSkill skill, ItemStack weapon, double xpMultiplier) {
    }

    /**
     * Shot data captured in onShoot: shooter UUID, skill, draw force and launch coordinates.
     */
    private record ProjectileContext(UUID playerId, MmoSkill skill, float force, double x, double y, double z) {
        /**
         * Rebuilds the launch point in the projectile's current world, so distances are measured
         * within one world.
         */
        Location origin(Projectile projectile) {
            return new Location(projectile.getWorld(), x, y, z);
        }
    }
}
