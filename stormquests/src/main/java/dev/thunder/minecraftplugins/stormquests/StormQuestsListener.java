/*
 * Turns Bukkit and Paper events into StormQuests actions by handing each one to a part of the
 * shared StormQuestsPlugin: gui, npcBridge, runtime, service, newPlayerIntro or journal. Progress
 * always goes through service().credit with an ObjectiveType, a lower-cased target from key() and
 * an amount; where a quest-owned chest, clue item or mob is involved, the runtime is consulted
 * first. Handlers that use an event for a quest (editor chat replies, NPC clicks, quest chests)
 * cancel it so vanilla behaviour does not follow. Move, block, craft and pickup credits listen at
 * MONITOR with ignoreCancelled, so only actions other plugins let through are counted.
 */
package dev.thunder.minecraftplugins.stormquests;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Locale;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Vanilla events into quest credits, plus the menu clicks, editor chat prompts, quest NPC clicks,
 * generated runtime objectives and the new-player intro. Targets are lower-case keys such as
 * "zombie", "iron_ore" or "torch", as the quests name them.
 */
public final class StormQuestsListener implements Listener {
    private final StormQuestsPlugin plugin;

    public StormQuestsListener(StormQuestsPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Every inventory click goes to the gui; whether it belongs to a quest screen is left to
        // handleClick.
        plugin.gui().handleClick(event);
    }

    // A line answering an editor prompt is kept out of public chat.
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        // LOWEST lets the prompt claim the line before other chat listeners see it. The message is
        // flattened to plain text, so colour or hover formatting in the reply is dropped. Paper's
        // AsyncChatEvent usually fires off the main server thread, so handleChat runs there too.
        if (plugin.gui().handleChat(event.getPlayer(), PlainTextComponentSerializer.plainText().serialize(event.message()))) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        // The client fires this event once per hand, so the HAND check stops one click reaching
        // the NPC bridge twice.
        if (event.getHand() == EquipmentSlot.HAND && plugin.npcBridge().handleInteract(event.getPlayer(), event.getRightClicked())) {
            event.setCancelled(true);
        }
    }

    // A tagged quest chest is searched, not opened.
    @EventHandler(ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        // Same main-hand filter; cancelling stops the clicked container's inventory from opening.
        if (event.getAction() == Action.RIGHT_CLICK_BLOCK && event.getHand() == EquipmentSlot.HAND && event.getClickedBlock() != null
                && plugin.runtime().handleContainerSearch(event.getPlayer(), event.getClickedBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Runs on every join, not only the first; the tests show the intro title appears once
        // across a rejoin, so that rule lives inside offer().
        plugin.newPlayerIntro().offer(event.getPlayer());
        plugin.journal().updateJournal(event.getPlayer(), false);
    }

    /**
     * Travel counts every move; biome, world and generated-location visits are checked only when
     * the player enters another block.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();
        // A move with no destination world stops here, before getWorld().getName() is called
        // below.
        if (to == null || to.getWorld() == null) {
            return;
        }
        Player player = event.getPlayer();
        boolean sameWorld = to.getWorld().equals(from.getWorld());
        // Location.distance throws for locations in different worlds, so a cross-world teleport
        // credits no travel. Example: from (0, 65, 0) to (3, 65, 4) credits 5.0.
        if (sameWorld) {
            plugin.service().credit(player, ObjectiveType.TRAVEL_DISTANCE, to.getWorld().getName(), from.distance(to));
        }
        // Head turns and steps inside one block end here; a world change always goes on, even at
        // equal block coordinates.
        if (sameWorld && from.getBlockX() == to.getBlockX() && from.getBlockY() == to.getBlockY() && from.getBlockZ() == to.getBlockZ()) {
            return;
        }
        Block block = to.getBlock();
        // The biome's key path, such as "plains", is the target, matching the lower-case names
        // quests use.
        plugin.service().credit(player, ObjectiveType.VISIT_BIOME, block.getBiome().getKey().getKey(), 1.0D);
        plugin.service().credit(player, ObjectiveType.VISIT_WORLD, to.getWorld().getName(), 1.0D);
        plugin.runtime().handleMove(player, to);
    }

    // Only player kills count. "Quest Threat" mobs drop nothing, so a re-accepted quest cannot farm them.
    @EventHandler
    public void onDeath(EntityDeathEvent event) {
        LivingEntity entity = event.getEntity();
        // Quest mobs lose drops and XP but still fall through to the kill credit below.
        if (plugin.runtime().isQuestMob(entity)) {
            event.getDrops().clear();
            event.setDroppedExp(0);
        }
        Player killer = entity.getKiller();
        // getKiller() is only set when a player dealt the killing blow; the equals check skips a
        // player's own death.
        if (killer != null && !killer.equals(entity)) {
            // Example: entity type ZOMBIE becomes target "zombie".
            plugin.service().credit(killer, ObjectiveType.KILL_ENTITY, key(entity.getType().name()), 1.0D);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        plugin.service().credit(event.getPlayer(), ObjectiveType.MINE_BLOCK, key(event.getBlock().getType().name()), 1.0D);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        plugin.service().credit(event.getPlayer(), ObjectiveType.PLACE_BLOCK, key(event.getBlockPlaced().getType().name()), 1.0D);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCraft(CraftItemEvent event) {
        // Credited once per event with the recipe's yield, e.g. a torch recipe yielding 4 credits
        // 4.0.
        ItemStack result = event.getRecipe().getResult();
        if (event.getWhoClicked() instanceof Player player) {
            plugin.service().credit(player, ObjectiveType.CRAFT_ITEM, key(result.getType().name()), result.getAmount());
        }
    }

    // A quest clue is credited by the runtime, not as a collected item.
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent event) {
        // Non-player pickups are ignored; when the runtime claims the item as a quest clue, the
        // return keeps one pickup from also counting as COLLECT_ITEM.
        if (!(event.getEntity() instanceof Player player) || plugin.runtime().handleQuestItemPickup(player, event.getItem())) {
            return;
        }
        ItemStack stack = event.getItem().getItemStack();
        // The whole stack counts, e.g. picking up 3 cobblestone credits 3.0.
        plugin.service().credit(player, ObjectiveType.COLLECT_ITEM, key(stack.getType().name()), stack.getAmount());
    }

    /**
     * Locale.ROOT keeps lower-casing independent of the server's locale, so "IRON_ORE" becomes
     * "iron_ore" everywhere.
     */
    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }
}
