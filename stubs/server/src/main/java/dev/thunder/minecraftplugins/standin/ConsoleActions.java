// Stand-in server: the console's `!` actions, player and world actions that fire the events the plug-ins listen to.
package dev.thunder.minecraftplugins.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import io.papermc.paper.event.player.AsyncChatEvent;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public final class ConsoleActions
{
    private static final String USAGE = "!join <p> | !quit <p> | !move <p> <x> <y> <z> [world] | !break <p> <x> <y> <z>"
            + " | !place <p> <material> <x> <y> <z> | !attack <attacker> <victim> <damage> | !kill <victim> [killer]"
            + " | !chat <p> <text> | !click <p> <slot> [left|right|shift_left|shift_right|drop|control_drop]"
            + " | !inspect <entity> | !combust <entity> [seconds] | !sneak <p> on|off | !give <p> <material> [n] | !interact <p> <entity> | !interact <p> <x> <y> <z> | !spawn <type> <x> <y> <z> [world] [reason] | !shoot <shooter> <target> <damage> [projectile] | !target <mob> <target>"
            + " | !craft <p> <material> [n] | !pickup <p> <material> [n] | !view <p> | !close <p> | !link <p> <text> | !explode <x> <y> <z> <radius> [world] | !trade <p> <recipe-index>"
            + " | !xp <p> <levels> | !teleport <p> <x> <y> <z> [world] | !fall <p> <damage> | !tame <p> <entity> | !fish <p> <material|entity>"
            + " | !eat <p> <material> | !furnace <x> <y> <z> smelt <source> <result> | !furnace <x> <y> <z> burn <ticks> | !furnace <x> <y> <z> brew | !tree <x> <y> <z>"
            + " | !perm <p> <node> | !enable <plugin> | !alignment <p> <action> | !structure <key> <minX> <minZ> <maxX> <maxZ> [world] | !damage <entity> <cause> <damage> | !ignite <p> <x> <y> <z> | !bucket <p> <x> <y> <z>"
            + " | !fill <p> <x> <y> <z> | !trample <entity> <x> <y> <z> | !grief <entity> <x> <y> <z> | !flow <x> <y> <z> <to-x> <to-y> <to-z> [world]"
            + " | !piston <x> <y> <z> <face> [n] [world] | !retract <x> <y> <z> <face> [n] [world] | !sign <p> <x> <y> <z> <line>[|<line>...] | !burn <x> <y> <z> [world] | !portal <x> <y> <z> [world] | !block <x> <y> <z> [world]"
            + " | !placeentity <p> <type> <x> <y> <z> | !drop <p> | !pickup <entity> <item-entity> | !breed <mother> <father>"
            + " | !sleep <p> <x> <y> <z> [NOT_SAFE|OTHER] | !wake <p> | !grow <x> <y> <z> <material> [world] | !form <x> <y> <z> <material> [world]"
            + " | !physics <x> <y> <z> [world] | !hang <p> <painting|item_frame> <x> <y> <z> | !shear <p> <entity> | !catch <p> <entity> | !lightning <x> <y> <z> [world]"
            + " | !transform <entity> <type> [reason] | !board <entity> <vehicle> | !loadworld <name> | !tab <p> <command line> | !tick [n] | !stop";

    private ConsoleActions()
    {
    }

    /** Runs a console `!`-action; returns false when the line is none. */
    static boolean run(StandInServer server, String line)
    {
        if(!line.startsWith("!"))
        {
            return false;
        }
        String[] args = line.substring(1).trim().split("\\s+");
        try
        {
            switch(args[0].toLowerCase(Locale.ROOT))
            {
                case "join" -> join(server, args[1]);
                case "quit" -> server.quit((StandInPlayer) online(args[1]));
                case "move" -> move(server, player(server, args[1]), args);
                case "break" -> breakBlock(player(server, args[1]), args);
                case "place" -> place(player(server, args[1]), args);
                case "attack" -> attack(server, entity(server, args[1]), entity(server, args[2]), Double.parseDouble(args[3]));
                case "kill" -> kill(server, args);
                case "chat" -> chat(server, player(server, args[1]), line.substring(1).trim().split("\\s+", 3)[2]);
                case "click" -> click(server, player(server, args[1]), args);
                case "interact" -> interact(server, player(server, args[1]), args);
                case "spawn" -> spawn(server, args);
                case "explode" -> explode(server, args);
                case "trade" -> trade(server, (StandInPlayer) player(server, args[1]), Integer.parseInt(args[2]));
                case "sneak" -> StandInEntities.base(player(server, args[1])).setSneaking(args[2].equalsIgnoreCase("on"));
                case "inspect" -> inspect(server, entity(server, args[1]));
                case "combust" -> combust(server, entity(server, args[1]), args.length > 2 ? Integer.parseInt(args[2]) : 8);
                case "give" -> player(server, args[1]).getInventory().setItemInMainHand(
                        new ItemStack(Material.valueOf(args[2].toUpperCase(Locale.ROOT)), args.length > 3 ? Integer.parseInt(args[3]) : 1));
                case "xp" -> player(server, args[1]).giveExpLevels(Integer.parseInt(args[2]));
                case "teleport" -> player(server, args[1]).teleport(new Location(args.length > 5 ? server.world(args[5])
                        : player(server, args[1]).getWorld(), Double.parseDouble(args[2]), Double.parseDouble(args[3]), Double.parseDouble(args[4])));
                case "fall" -> damage(new EntityDamageEvent(player(server, args[1]), DamageCause.FALL, Double.parseDouble(args[2])));
                case "tame" -> tame(player(server, args[1]), entity(server, args[2]));
                case "fish" -> fish(server, player(server, args[1]), args);
                case "eat" -> call(new org.bukkit.event.player.PlayerItemConsumeEvent(player(server, args[1]), new ItemStack(Material.valueOf(args[2].toUpperCase(Locale.ROOT)))));
                case "furnace" -> furnace(server, args);
                case "tree" -> tree(server, args);
                case "grow", "form" -> become(server, args);
                case "physics" -> physics(server, args);
                case "hang" -> hang(server, player(server, args[1]), args);
                case "shear" -> outcome(server, new org.bukkit.event.player.PlayerShearEntityEvent(player(server, args[1]), entity(server, args[2])),
                        "Shear", () -> { });
                case "catch" -> catchInBucket(server, player(server, args[1]), entity(server, args[2]));
                case "lightning" -> lightning(server, args);
                case "shoot" -> shoot(server, entity(server, args[1]), entity(server, args[2]), Double.parseDouble(args[3]), args);
                case "target" -> target(server, entity(server, args[1]), entity(server, args[2]));
                case "craft" -> craft(player(server, args[1]), item(args));
                case "pickup" ->
                {
                    if(args.length == 3 && Material.matchMaterial(args[2]) == null)
                        pickup(entity(server, args[1]), (Item) entity(server, args[2]));
                    else
                        pickup(player(server, args[1]), item(args));
                }
                case "view" -> view(server, player(server, args[1]));
                case "close" -> online(args[1]).closeInventory();
                case "link" -> link(server, (StandInPlayer) online(args[1]), line.substring(1).trim().split("\\s+", 3)[2]);
                case "perm" -> server.println(args[1] + " has " + args[2] + ": " + online(args[1]).hasPermission(args[2]));
                case "enable" -> enable(server, args[1]);
                case "alignment" -> alignment(server, player(server, args[1]), args[2]);
                case "structure" -> server.world(args.length > 6 ? args[6] : StandInServer.DEFAULT_WORLD).placeStructure(structure(args[1]),
                        new org.bukkit.util.BoundingBox(Double.parseDouble(args[2]), 0, Double.parseDouble(args[3]), Double.parseDouble(args[4]), 128, Double.parseDouble(args[5])));
                case "damage" -> damage(new EntityDamageEvent(entity(server, args[1]),
                        DamageCause.valueOf(args[2].toUpperCase(Locale.ROOT)), Double.parseDouble(args[3])));
                case "ignite" -> ignite(player(server, args[1]), args);
                case "bucket" -> bucket(player(server, args[1]), args);
                case "fill" -> fill(server, player(server, args[1]), args);
                case "trample" -> trample(server, entity(server, args[1]), args);
                case "grief" -> grief(server, entity(server, args[1]), args);
                case "flow" -> flow(server, args);
                case "piston" -> piston(server, args, false);
                case "retract" -> piston(server, args, true);
                case "sign" -> sign(server, player(server, args[1]), args, line.substring(1).trim().split("\\s+", 6)[5]);
                case "burn" -> burn(server, args);
                case "portal" -> portal(server, args);
                case "block" -> showBlock(server, args);
                case "placeentity" -> placeEntity(server, player(server, args[1]), args);
                case "drop" -> drop(server, player(server, args[1]));
                case "breed" -> breed(server, entity(server, args[1]), entity(server, args[2]));
                case "transform" -> transform(server, entity(server, args[1]), args);
                case "board" -> board(server, entity(server, args[1]), entity(server, args[2]));
                case "loadworld" -> server.getConsoleSender().sendMessage("World " + server.world(args[1]).getName() + " loaded");
                case "sleep" -> sleep(server, (StandInPlayer) player(server, args[1]), args);
                case "wake" -> wake(server, (StandInPlayer) player(server, args[1]));
                case "tab" -> server.getConsoleSender().sendMessage("Completions: " + String.join(", ",
                        server.commandMap().tabComplete(player(server, args[1]), line.substring(1).stripLeading().split("\\s+", 3)[2])));
                case "tick" -> server.tick(args.length > 1 ? Integer.parseInt(args[1]) : 1);
                case "stop" -> server.stop();
                default ->
                {
                    return false;
                }
            }
        }
        catch(ArrayIndexOutOfBoundsException | IllegalArgumentException e)
        {
            server.getConsoleSender().sendMessage(e.getMessage() == null || e instanceof ArrayIndexOutOfBoundsException
                    || e instanceof NumberFormatException ? "Usage: " + USAGE : e.getMessage());
        }
        return true;
    }

    /** The server's login: AsyncPlayerPreLoginEvent off the main thread, then the join unless it was refused. */
    private static void join(StandInServer server, String name)
    {
        if(Bukkit.getPlayerExact(name) != null)
        {
            server.getConsoleSender().sendMessage(name + " is already online.");
            return;
        }
        String banReason = server.commandMap().banReason(name);
        if(banReason != null)
        {
            server.println(name + " was refused: You are banned: " + banReason);
            return;
        }
        AsyncPlayerPreLoginEvent login = new AsyncPlayerPreLoginEvent(name, StandInServer.offlineId(name));
        callAsync(login);
        if(login.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED)
        {
            server.println(name + " was refused: " + StandInServer.plain(login.kickMessage()));
            return;
        }
        server.join(name);
    }

    private static void move(StandInServer server, Player player, String[] args)
    {
        Location from = player.getLocation();
        World world = args.length > 5 ? server.world(args[5]) : from.getWorld();
        Location to = new Location(world, Double.parseDouble(args[2]), Double.parseDouble(args[3]),
                Double.parseDouble(args[4]), from.getYaw(), from.getPitch());
        int teleports = ((StandInPlayer) player).teleports();
        PlayerMoveEvent event = new PlayerMoveEvent(player, from.clone(), to);
        call(event);
        if(event.isCancelled())
        {
            return;
        }
        if(((StandInPlayer) player).teleports() != teleports)
        {
            // A listener teleported the player during the move: that place stands.
            return;
        }
        StandInEntities.base(player).setLocation(to);
        if(from.getWorld() != world)
        {
            call(new PlayerChangedWorldEvent(player, from.getWorld()));
        }
    }

    private static void breakBlock(Player player, String[] args)
    {
        Block block = block(player, args, 2);
        Material type = block.getType();
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        call(event);
        if(event.isCancelled())
        {
            return;
        }
        block.setType(Material.AIR);
        if(event.isDropItems() && type.isItem() && !type.isAir() && player.getGameMode() != GameMode.CREATIVE)
        {
            Location at = block.getLocation().add(0.5, 0.5, 0.5);
            List<Item> items = new ArrayList<>(List.of(block.getWorld().dropItem(at, new ItemStack(type))));
            BlockDropItemEvent drop = new BlockDropItemEvent(block, player, items);
            call(drop);
            if(drop.isCancelled())
            {
                items.forEach(Entity::remove);
            }
        }
    }

    private static void place(Player player, String[] args)
    {
        Material type = Material.matchMaterial(args[2]);
        if(type == null || !type.isBlock())
        {
            throw new IllegalArgumentException("Not a block: " + args[2]);
        }
        Block block = block(player, args, 3);
        org.bukkit.block.BlockState before = block.getState();
        block.setType(type);
        Block partner = player.isSneaking() ? null : joinChest(block);
        BlockPlaceEvent event = new BlockPlaceEvent(block, before, new ItemStack(type), player);
        call(event);
        if(event.isCancelled())
        {
            before.update(true);
        }
        else if(partner != null)
        {
            org.bukkit.block.data.type.Chest data = (org.bukkit.block.data.type.Chest) partner.getBlockData();
            data.setType(((org.bukkit.block.data.type.Chest) block.getBlockData()).getType() == org.bukkit.block.data.type.Chest.Type.LEFT
                    ? org.bukkit.block.data.type.Chest.Type.RIGHT : org.bukkit.block.data.type.Chest.Type.LEFT);
            partner.setBlockData(data);
        }
    }

    /**
     * As on the server, a chest placed (not sneaking) beside a lone chest of its kind facing the same way joins it: it is the
     * left half when the other is on the clockwise side of its facing, else the right half. Returns the other, or null.
     */
    private static Block joinChest(Block block)
    {
        if(!(block.getBlockData() instanceof org.bukkit.block.data.type.Chest chest))
            return null;
        org.bukkit.block.BlockFace clockwise = StandInBlockState.clockwise(chest.getFacing());
        for(org.bukkit.block.BlockFace side : List.of(clockwise, clockwise.getOppositeFace()))
        {
            Block other = block.getRelative(side);
            if(other.getType() == block.getType() && ((org.bukkit.block.data.type.Chest) other.getBlockData()).getFacing() == chest.getFacing()
                    && StandInBlockState.chestPartner(other) == null)
            {
                chest.setType(side == clockwise ? org.bukkit.block.data.type.Chest.Type.LEFT : org.bukkit.block.data.type.Chest.Type.RIGHT);
                block.setBlockData(chest);
                return other;
            }
        }
        return null;
    }

    private static void attack(StandInServer server, Entity attacker, Entity victim, double damage)
    {
        // A hit breaks a vehicle that is not alive (a boat, a minecart) unless VehicleDestroyEvent is cancelled.
        if(victim instanceof org.bukkit.entity.Vehicle vehicle && !(victim instanceof LivingEntity))
        {
            org.bukkit.event.vehicle.VehicleDestroyEvent destroy = new org.bukkit.event.vehicle.VehicleDestroyEvent(vehicle, attacker);
            call(destroy);
            if(!destroy.isCancelled())
                vehicle.remove();
            server.getConsoleSender().sendMessage(vehicle.getName() + (destroy.isCancelled() ? " was not destroyed" : " destroyed"));
            return;
        }
        // A hit breaks a hanging painting or item frame unless HangingBreakByEntityEvent is cancelled.
        if(victim instanceof org.bukkit.entity.Hanging hanging)
        {
            outcome(server, new org.bukkit.event.hanging.HangingBreakByEntityEvent(hanging, attacker), "Hanging break", hanging::remove);
            return;
        }
        damage(new EntityDamageByEntityEvent(attacker, victim, DamageCause.ENTITY_ATTACK, damage));
    }

    private static void kill(StandInServer server, String[] args)
    {
        Entity victim = entity(server, args[1]);
        if(!(victim instanceof LivingEntity living))
        {
            throw new IllegalArgumentException("Not a living entity: " + args[1]);
        }
        if(args.length > 2)
        {
            attack(server, entity(server, args[2]), victim, living.getHealth());
            return;
        }
        damage(new EntityDamageEvent(victim, DamageCause.KILL, Float.MAX_VALUE));
    }

    /**
     * Fires the damage event and, unless it is cancelled, takes the final damage off the victim's health;
     * at 0 the victim dies.
     */
    public static void damage(EntityDamageEvent event)
    {
        Entity victim = event.getEntity();
        if(!(victim instanceof LivingEntity living) || victim.isDead())
        {
            return;
        }
        call(event);
        if(event.isCancelled())
        {
            return;
        }
        StandInEntities.base(living).setLastDamageCause(event);
        // Health that reaches 0 is the death (StandInLivingEntity.setHealth calls die).
        living.setHealth(Math.max(0, living.getHealth() - event.getFinalDamage()));
    }

    /**
     * A death as the server has it: the death event, the drops, then a player respawns at once and any other
     * entity is removed. The killer is the player who dealt the last damage, or shot it.
     */
    public static void die(StandInServer server, LivingEntity victim, Entity damager)
    {
        Entity source = damager instanceof Projectile projectile && projectile.getShooter() instanceof Entity shooter
                ? shooter : damager;
        Player killer = source instanceof Player player ? player : null;
        ((StandInLivingEntity) StandInEntities.base(victim)).setKiller(killer);
        Location at = victim.getLocation();
        if(victim instanceof Player player)
        {
            List<ItemStack> drops = new ArrayList<>();
            for(ItemStack item : player.getInventory().getContents())
            {
                if(item != null && !item.getType().isAir())
                {
                    drops.add(item);
                }
            }
            // As on the server, a player drops 7 experience per level, at most 100.
            PlayerDeathEvent event = new PlayerDeathEvent(player, drops,
                    player instanceof StandInPlayer standIn ? Math.min(standIn.level() * 7, 100) : 0);
            call(event);
            if(!event.getKeepInventory())
            {
                player.getInventory().clear();
            }
            dropAll(at, event.getDrops());
            server.println(player.getName() + (killer == null ? " died" : " was slain by " + killer.getName()));
            // A player made by a plug-in (not online) has no client to respawn it: it stays dead.
            if(!player.isOnline())
            {
                return;
            }
            PlayerRespawnEvent respawn = new PlayerRespawnEvent(player);
            respawn.setRespawnLocation(player.getRespawnLocation() != null
                    ? player.getRespawnLocation() : player.getWorld().getSpawnLocation());
            call(respawn);
            player.setHealth(player.getAttribute(org.bukkit.attribute.Attribute.MAX_HEALTH).getValue());
            StandInEntities.base(player).setLocation(respawn.getRespawnLocation());
            return;
        }
        EntityDeathEvent event = new EntityDeathEvent(victim, new ArrayList<>(), 0);
        call(event);
        dropAll(at, event.getDrops());
        victim.remove();
    }

    private static void dropAll(Location at, List<ItemStack> drops)
    {
        for(ItemStack item : drops)
        {
            at.getWorld().dropItem(at, item);
        }
    }

    private static void chat(StandInServer server, Player player, String text)
    {
        AsyncChatEvent event = new AsyncChatEvent(true, player, Component.text(text));
        callAsync(event);
        if(!event.isCancelled())
        {
            server.println("<" + player.getName() + "> " + StandInServer.plain(event.message()));
        }
    }

    /**
     * A click on a raw slot of the player's open view (the top inventory first, then the player's own). Unless
     * it is cancelled, the clicked item moves to the other inventory of the view, as a shift-click would, or a
     * drop click throws it out.
     */
    private static void click(StandInServer server, Player player, String[] args)
    {
        InventoryView view = player.getOpenInventory();
        if(view == null)
        {
            server.getConsoleSender().sendMessage(player.getName() + " has no open inventory.");
            return;
        }
        ClickType click = args.length > 3 ? ClickType.valueOf(args[3].toUpperCase(Locale.ROOT).replace('-', '_')) : ClickType.LEFT;
        InventoryClickEvent probe = new InventoryClickEvent(view, Integer.parseInt(args[2]), click, InventoryAction.NOTHING);
        Inventory clicked = probe.getClickedInventory();
        ItemStack item = clicked == null || probe.getSlot() >= clicked.getSize() ? null : clicked.getItem(probe.getSlot());
        InventoryAction action = item == null || item.getType().isAir() ? InventoryAction.NOTHING
                : click == ClickType.DROP ? InventoryAction.DROP_ONE_SLOT
                : click == ClickType.CONTROL_DROP ? InventoryAction.DROP_ALL_SLOT
                : click.isShiftClick() ? InventoryAction.MOVE_TO_OTHER_INVENTORY
                : click.isRightClick() ? InventoryAction.PICKUP_HALF : InventoryAction.PICKUP_ALL;
        InventoryClickEvent event = new InventoryClickEvent(view, probe.getRawSlot(), click, action);
        call(event);
        if(event.isCancelled() || action == InventoryAction.NOTHING)
        {
            return;
        }
        if(action == InventoryAction.DROP_ONE_SLOT || action == InventoryAction.DROP_ALL_SLOT)
        {
            ItemStack dropped = item.clone();
            dropped.setAmount(action == InventoryAction.DROP_ONE_SLOT ? 1 : item.getAmount());
            item.setAmount(item.getAmount() - dropped.getAmount());
            clicked.setItem(event.getSlot(), item.getAmount() > 0 ? item : null);
            player.getWorld().dropItem(player.getLocation(), dropped);
            return;
        }
        Inventory other = clicked == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
        clicked.setItem(event.getSlot(), null);
        other.addItem(item).values().forEach(left -> clicked.setItem(event.getSlot(), left));
    }

    /**
     * Right-clicks an entity (`!interact <p> <entity>`), a block (`!interact <p> <x> <y> <z>`) or the air
     * (`!interact <p>`) with the main hand.
     */
    private static void interact(StandInServer server, Player player, String[] args)
    {
        if(args.length == 2)
        {
            ItemStack hand = player.getInventory().getItemInMainHand();
            call(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, hand.getType().isAir() ? null : hand, null, EquipmentSlot.HAND));
            return;
        }
        if(args.length > 4)
        {
            ItemStack hand = player.getInventory().getItemInMainHand();
            boolean left = args.length > 5 && args[5].equalsIgnoreCase("left");
            PlayerInteractEvent event = new PlayerInteractEvent(player, left ? Action.LEFT_CLICK_BLOCK : Action.RIGHT_CLICK_BLOCK,
                    hand.getType().isAir() ? null : hand, block(player, args, 2), EquipmentSlot.HAND);
            call(event);
            // As on the server, a right-clicked container block opens its inventory unless the click was cancelled.
            if(!left && !event.isCancelled() && event.getClickedBlock().getState() instanceof org.bukkit.inventory.InventoryHolder holder)
            {
                player.openInventory(holder.getInventory());
            }
            return;
        }
        Entity clicked = entity(server, args[2]);
        PlayerInteractEntityEvent event = new PlayerInteractEntityEvent(player, clicked, EquipmentSlot.HAND);
        call(event);
        // As on the server, a villager with trades shows its trading screen unless the click was cancelled.
        if(!event.isCancelled() && clicked instanceof org.bukkit.entity.AbstractVillager villager
                && !villager.getRecipes().isEmpty() && player.getOpenInventory() == null)
        {
            ((StandInPlayer) player).openMerchant(villager, "Villager");
        }
    }

    /**
     * `!shoot <shooter> <target> <damage> [projectile]` (default arrow): the projectile starts at the shooter's
     * eyes; a player holding a bow or crossbow fires EntityShootBowEvent first, then ProjectileLaunchEvent; at the
     * target, ProjectileHitEvent and the damage to it, unless one of them is cancelled.
     */
    private static void shoot(StandInServer server, Entity shooter, Entity target, double damage, String[] args)
    {
        EntityType type = EntityType.valueOf(args.length > 4 ? args[4].toUpperCase(Locale.ROOT) : "ARROW");
        LivingEntity living = (LivingEntity) shooter;
        Projectile projectile = (Projectile) StandInEntities.create(type, living.getEyeLocation());
        projectile.setShooter(living);
        ItemStack hand = shooter instanceof Player player ? player.getInventory().getItemInMainHand() : null;
        boolean bow = hand != null && (hand.getType() == Material.BOW || hand.getType() == Material.CROSSBOW);
        org.bukkit.event.Cancellable shot = bow
                ? new org.bukkit.event.entity.EntityShootBowEvent(living, hand, null, projectile, 1.0F) : null;
        if(shot != null)
            call((Event) shot);
        org.bukkit.event.entity.ProjectileLaunchEvent launch = new org.bukkit.event.entity.ProjectileLaunchEvent(projectile);
        if(shot == null || !shot.isCancelled())
            call(launch);
        if((shot != null && shot.isCancelled()) || launch.isCancelled())
        {
            projectile.remove();
            return;
        }
        // It flies straight to the target, and hits there.
        StandInEntities.base(projectile).setLocation(target.getLocation());
        org.bukkit.event.entity.ProjectileHitEvent hit = new org.bukkit.event.entity.ProjectileHitEvent(projectile);
        call(hit);
        if(!hit.isCancelled())
            damage(new EntityDamageByEntityEvent(projectile, target, DamageCause.PROJECTILE, damage));
        projectile.remove();
    }

    /** `!ignite <p> <x> <y> <z>`: the player sets the block on fire (BlockIgniteEvent), unless it is cancelled. */
    private static void ignite(Player player, String[] args)
    {
        Block block = block(player, args, 2);
        org.bukkit.event.block.BlockIgniteEvent event = new org.bukkit.event.block.BlockIgniteEvent(block, player);
        call(event);
        if(!event.isCancelled())
        {
            block.setType(Material.FIRE);
        }
    }

    /** `!bucket <p> <x> <y> <z>`: the player empties a lava bucket on the top face of the block; the event block is the one above. */
    private static void bucket(Player player, String[] args)
    {
        Block block = block(player, args, 2).getRelative(org.bukkit.block.BlockFace.UP);
        org.bukkit.event.player.PlayerBucketEmptyEvent event = new org.bukkit.event.player.PlayerBucketEmptyEvent(player, block,
                org.bukkit.block.BlockFace.UP, Material.LAVA_BUCKET);
        call(event);
        if(!event.isCancelled())
        {
            block.setType(Material.LAVA);
        }
    }

    /** `!fill <p> <x> <y> <z>`: the player fills a bucket from the block (PlayerBucketFillEvent); unless cancelled it becomes air. */
    private static void fill(StandInServer server, Player player, String[] args)
    {
        Block block = block(player, args, 2);
        outcome(server, new org.bukkit.event.player.PlayerBucketFillEvent(player, block, org.bukkit.block.BlockFace.UP,
                player.getInventory().getItemInMainHand().getType()), "Bucket fill", () -> block.setType(Material.AIR));
    }

    /**
     * `!trample <entity> <x> <y> <z>`: the entity steps on the block, PlayerInteractEvent (PHYSICAL) for a player,
     * EntityInteractEvent for any other; farmland turns to dirt unless cancelled.
     */
    private static void trample(StandInServer server, Entity entity, String[] args)
    {
        Block block = entity.getWorld().getBlockAt(Integer.parseInt(args[2]), Integer.parseInt(args[3]), Integer.parseInt(args[4]));
        Event event = entity instanceof Player player ? new PlayerInteractEvent(player, Action.PHYSICAL, null, block, null)
                : new org.bukkit.event.entity.EntityInteractEvent(entity, block);
        outcome(server, event, "Trample", () ->
        {
            if(block.getType() == Material.FARMLAND)
                block.setType(Material.DIRT);
        });
    }

    /** `!grief <entity> <x> <y> <z>`: a mob takes the block (EntityChangeBlockEvent); unless cancelled it becomes air. */
    private static void grief(StandInServer server, Entity entity, String[] args)
    {
        Block block = entity.getWorld().getBlockAt(Integer.parseInt(args[2]), Integer.parseInt(args[3]), Integer.parseInt(args[4]));
        outcome(server, new org.bukkit.event.entity.EntityChangeBlockEvent(entity, block, Material.AIR.createBlockData()), "Block change",
                () -> block.setType(Material.AIR));
    }

    /** `!flow <x> <y> <z> <to-x> <to-y> <to-z> [world]`: a liquid flows (BlockFromToEvent); unless cancelled the target takes its type. */
    private static void flow(StandInServer server, String[] args)
    {
        String world = args.length > 7 ? args[7] : StandInServer.DEFAULT_WORLD;
        Block from = worldBlock(server, new String[] {args[0], args[1], args[2], args[3], world}, 1);
        Block to = worldBlock(server, new String[] {args[0], args[4], args[5], args[6], world}, 1);
        outcome(server, new org.bukkit.event.block.BlockFromToEvent(from, to), "Flow", () -> to.setType(from.getType()));
    }

    /**
     * `!piston <x> <y> <z> <face> [n] [world]`: the piston pushes the n blocks (default 1) in front of it one block on
     * (BlockPistonExtendEvent); `!retract …`: the sticky piston facing that way pulls the n blocks beyond its head one block
     * back (BlockPistonRetractEvent, whose direction, as on the server, is the way the blocks move). Unless cancelled.
     */
    private static void piston(StandInServer server, String[] args, boolean retract)
    {
        Block piston = worldBlock(server, new String[] {args[0], args[1], args[2], args[3], args.length > 6 ? args[6] : StandInServer.DEFAULT_WORLD}, 1);
        org.bukkit.block.BlockFace face = org.bukkit.block.BlockFace.valueOf(args[4].toUpperCase(Locale.ROOT));
        org.bukkit.block.BlockFace direction = retract ? face.getOppositeFace() : face;
        int first = retract ? 2 : 1;
        List<Block> blocks = new ArrayList<>();
        for(int i = first; i < first + (args.length > 5 ? Integer.parseInt(args[5]) : 1); i++)
            blocks.add(piston.getRelative(face, i));
        outcome(server, retract ? new org.bukkit.event.block.BlockPistonRetractEvent(piston, blocks, direction)
                : new org.bukkit.event.block.BlockPistonExtendEvent(piston, blocks, face), "Piston", () ->
        {
            // The block nearest its destination moves first.
            for(int k = 0; k < blocks.size(); k++)
            {
                Block block = blocks.get(retract ? k : blocks.size() - 1 - k);
                block.getRelative(direction).setType(block.getType());
                block.setType(Material.AIR);
            }
        });
    }

    /** `!sign <p> <x> <y> <z> <line>[|<line>...]`: the player writes the sign's front (SignChangeEvent); unless cancelled the lines stand. */
    private static void sign(StandInServer server, Player player, String[] args, String text)
    {
        Block block = block(player, args, 2);
        if(!(block.getState() instanceof org.bukkit.block.Sign))
            throw new IllegalArgumentException("Not a sign: " + block.getType().name().toLowerCase(Locale.ROOT));
        List<Component> lines = new ArrayList<>();
        for(String part : text.split("\\|", -1))
            lines.add(Component.text(part));
        org.bukkit.event.block.SignChangeEvent event = new org.bukkit.event.block.SignChangeEvent(block, player, lines);
        outcome(server, event, "Sign", () ->
        {
            org.bukkit.block.Sign sign = (org.bukkit.block.Sign) block.getState();
            for(int i = 0; i < Math.min(4, event.lines().size()); i++)
                sign.getSide(org.bukkit.block.sign.Side.FRONT).line(i, event.lines().get(i));
            sign.update();
        });
    }

    /** `!burn <x> <y> <z> [world]`: fire burns the block away (BlockBurnEvent), unless cancelled. */
    private static void burn(StandInServer server, String[] args)
    {
        Block block = worldBlock(server, args, 1);
        outcome(server, new org.bukkit.event.block.BlockBurnEvent(block, null), "Burn", () -> block.setType(Material.AIR));
    }

    /** `!portal <x> <y> <z> [world]`: a nether portal of the block and the one above it is about to form (PortalCreateEvent). */
    private static void portal(StandInServer server, String[] args)
    {
        Block block = worldBlock(server, args, 1);
        outcome(server, new org.bukkit.event.world.PortalCreateEvent(List.of(block.getState(), block.getRelative(0, 1, 0).getState()),
                block.getWorld()), "Portal", () -> { });
    }

    /**
     * `!tree <x> <y> <z>` (world "world"): an oak sapling grows; StructureGrowEvent carries the tree's block states
     * and, unless it is cancelled, they are set.
     */
    private static void tree(StandInServer server, String[] args)
    {
        World world = server.world(StandInServer.DEFAULT_WORLD);
        Location at = new Location(world, Integer.parseInt(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]));
        List<org.bukkit.block.BlockState> before = new ArrayList<>();
        for(int dx = -2; dx <= 2; dx++)
            for(int dy = -1; dy <= 9; dy++)
                for(int dz = -2; dz <= 2; dz++)
                    before.add(world.getBlockAt(at.getBlockX() + dx, at.getBlockY() + dy, at.getBlockZ() + dz).getState());
        boolean grown = world.generateTree(at, new java.util.Random(), org.bukkit.TreeType.TREE);
        List<org.bukkit.block.BlockState> tree = before.stream().filter(state -> state.getBlock().getType() != state.getType())
                .map(state -> state.getBlock().getState()).toList();
        before.forEach(state -> state.update(true));
        org.bukkit.event.world.StructureGrowEvent event = new org.bukkit.event.world.StructureGrowEvent(at, org.bukkit.TreeType.TREE, false, null, tree);
        if(grown)
            call(event);
        if(grown && !event.isCancelled())
            tree.forEach(state -> state.update(true));
        server.println("[console] Tree grown: " + (grown && !event.isCancelled()));
    }

    /** `!grow|!form <x> <y> <z> <material> [world]`: the block grows or forms into the material (BlockGrowEvent / BlockFormEvent), unless cancelled. */
    private static void become(StandInServer server, String[] args)
    {
        Block block = worldBlock(server, new String[] {args[0], args[1], args[2], args[3], args.length > 5 ? args[5] : StandInServer.DEFAULT_WORLD}, 1);
        org.bukkit.block.BlockState before = block.getState();
        block.setType(Material.valueOf(args[4].toUpperCase(Locale.ROOT)));
        org.bukkit.block.BlockState after = block.getState();
        before.update(true);
        boolean grow = args[0].equalsIgnoreCase("grow");
        outcome(server, grow ? new org.bukkit.event.block.BlockGrowEvent(block, after) : new org.bukkit.event.block.BlockFormEvent(block, after),
                grow ? "Growth" : "Form", () -> after.update(true));
    }

    /** `!physics <x> <y> <z> [world]`: the block below updates it (BlockPhysicsEvent); unless cancelled, a block that is not solid and lost its support breaks. */
    private static void physics(StandInServer server, String[] args)
    {
        Block block = worldBlock(server, args, 1);
        Block below = block.getRelative(org.bukkit.block.BlockFace.DOWN);
        outcome(server, new org.bukkit.event.block.BlockPhysicsEvent(block, below), "Physics", () ->
        {
            if(!block.getType().isSolid() && below.getType().isAir())
                block.setType(Material.AIR);
        });
    }

    /** `!hang <p> <painting|item_frame> <x> <y> <z>`: the player hangs it there (HangingPlaceEvent), unless cancelled. */
    private static void hang(StandInServer server, Player player, String[] args)
    {
        org.bukkit.entity.Hanging hanging = (org.bukkit.entity.Hanging) StandInEntities.create(EntityType.valueOf(args[2].toUpperCase(Locale.ROOT)),
                new Location(player.getWorld(), Double.parseDouble(args[3]), Double.parseDouble(args[4]), Double.parseDouble(args[5])));
        org.bukkit.event.hanging.HangingPlaceEvent event = new org.bukkit.event.hanging.HangingPlaceEvent(hanging, player);
        call(event);
        if(event.isCancelled())
            hanging.remove();
        server.getConsoleSender().sendMessage(event.isCancelled() ? "Hanging cancelled" : "Hung " + args[2].toLowerCase(Locale.ROOT) + " " + hanging.getUniqueId());
    }

    /** `!catch <p> <entity>`: the player scoops the mob up in a water bucket (PlayerBucketEntityEvent); unless cancelled it goes into the bucket. */
    private static void catchInBucket(StandInServer server, Player player, Entity entity)
    {
        ItemStack bucket = new ItemStack(Material.valueOf(entity.getType().name() + "_BUCKET"));
        outcome(server, new org.bukkit.event.player.PlayerBucketEntityEvent(player, entity, new ItemStack(Material.WATER_BUCKET), bucket), "Catch", () ->
        {
            entity.remove();
            player.getInventory().setItemInMainHand(bucket);
        });
    }

    /** `!lightning <x> <y> <z> [world]`: lightning strikes there (LightningStrikeEvent); the bolt is gone afterwards. */
    private static void lightning(StandInServer server, String[] args)
    {
        World world = worldBlock(server, args, 1).getWorld();
        Entity bolt = StandInEntities.create(EntityType.LIGHTNING_BOLT, new Location(world, Double.parseDouble(args[1]), Double.parseDouble(args[2]), Double.parseDouble(args[3])));
        outcome(server, new org.bukkit.event.weather.LightningStrikeEvent(world, (org.bukkit.entity.LightningStrike) bolt), "Lightning", () -> { });
        bolt.remove();
    }

    /** Fires a cancellable event, applies the change unless it was cancelled, and prints which it was. */
    private static void outcome(StandInServer server, Event event, String what, Runnable change)
    {
        call(event);
        boolean cancelled = ((org.bukkit.event.Cancellable) event).isCancelled();
        if(!cancelled)
            change.run();
        server.getConsoleSender().sendMessage(what + (cancelled ? " cancelled" : " done"));
    }

    /** The block at args[first..first+2] in the world named after them (default "world"). */
    private static Block worldBlock(StandInServer server, String[] args, int first)
    {
        return server.world(args.length > first + 3 ? args[first + 3] : StandInServer.DEFAULT_WORLD).getBlockAt(Integer.parseInt(args[first]),
                Integer.parseInt(args[first + 1]), Integer.parseInt(args[first + 2]));
    }

    /** `!block <x> <y> <z> [world]`: prints the block's type, and the mob a spawner spawns. */
    private static void showBlock(StandInServer server, String[] args)
    {
        Block block = worldBlock(server, args, 1);
        server.getConsoleSender().sendMessage("Block " + args[1] + " " + args[2] + " " + args[3] + ": "
                + block.getType().name().toLowerCase(Locale.ROOT)
                + (block.getState() instanceof org.bukkit.block.CreatureSpawner spawner
                ? " spawning " + spawner.getSpawnedType().name().toLowerCase(Locale.ROOT) : ""));
    }

    /** `!placeentity <p> <type> <x> <y> <z>`: the player places an entity from an item (an end crystal...), EntityPlaceEvent. */
    private static void placeEntity(StandInServer server, Player player, String[] args)
    {
        EntityType type = EntityType.valueOf(args[2].toUpperCase(Locale.ROOT));
        Entity entity = StandInEntities.create(type, new Location(player.getWorld(), Double.parseDouble(args[3]),
                Double.parseDouble(args[4]), Double.parseDouble(args[5])));
        org.bukkit.event.entity.EntityPlaceEvent event = new org.bukkit.event.entity.EntityPlaceEvent(entity, player);
        call(event);
        if(event.isCancelled())
        {
            entity.remove();
            return;
        }
        server.getConsoleSender().sendMessage("Placed " + type.name().toLowerCase(Locale.ROOT) + " " + entity.getUniqueId());
    }

    /** `!target <mob> <target>`: the mob picks a target; EntityTargetLivingEntityEvent decides whether it keeps it. */
    private static void target(StandInServer server, Entity mob, Entity target)
    {
        org.bukkit.event.entity.EntityTargetLivingEntityEvent event = new org.bukkit.event.entity.EntityTargetLivingEntityEvent(mob, (LivingEntity) target);
        call(event);
        boolean kept = !event.isCancelled() && mob instanceof org.bukkit.entity.Mob;
        if(kept)
        {
            ((org.bukkit.entity.Mob) mob).setTarget(event.getTarget());
        }
        server.getConsoleSender().sendMessage(mob.getName() + (kept ? " targets " : " does not target ") + target.getName());
    }

    /** `!tame <p> <entity>`: EntityTameEvent; unless it is cancelled the animal is tamed and owned by the player. */
    private static void tame(Player player, Entity entity)
    {
        org.bukkit.event.entity.EntityTameEvent event = new org.bukkit.event.entity.EntityTameEvent((LivingEntity) entity, player);
        call(event);
        if(!event.isCancelled() && entity instanceof org.bukkit.entity.Tameable tameable)
        {
            tameable.setTamed(true);
            tameable.setOwner(player);
        }
    }

    /**
     * `!fish <p> <material>` reels in an item of that material (CAUGHT_FISH), which the player gets unless the event
     * is cancelled; `!fish <p> <entity>` hooks that entity (CAUGHT_ENTITY).
     */
    private static void fish(StandInServer server, Player player, String[] args)
    {
        Material material = Material.matchMaterial(args[2]);
        if(material == null)
        {
            call(new org.bukkit.event.player.PlayerFishEvent(player, entity(server, args[2]), org.bukkit.event.player.PlayerFishEvent.State.CAUGHT_ENTITY));
            return;
        }
        Item item = player.getWorld().dropItem(player.getLocation(), new ItemStack(material));
        org.bukkit.event.player.PlayerFishEvent event = new org.bukkit.event.player.PlayerFishEvent(player, item,
                org.bukkit.event.player.PlayerFishEvent.State.CAUGHT_FISH);
        call(event);
        item.remove();
        if(!event.isCancelled())
        {
            player.getInventory().addItem(item.getItemStack());
        }
    }

    /**
     * `!furnace <x> <y> <z> smelt <source> <result>`, `... burn <ticks>` or `... brew` (world "world"): fires
     * FurnaceSmeltEvent, FurnaceBurnEvent or BrewEvent at that block and prints the result the plug-ins left.
     */
    private static void furnace(StandInServer server, String[] args)
    {
        Block block = server.world(StandInServer.DEFAULT_WORLD).getBlockAt(Integer.parseInt(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]));
        switch(args[4].toLowerCase(Locale.ROOT))
        {
            case "smelt" ->
            {
                org.bukkit.event.inventory.FurnaceSmeltEvent event = new org.bukkit.event.inventory.FurnaceSmeltEvent(block,
                        new ItemStack(Material.valueOf(args[5].toUpperCase(Locale.ROOT))), new ItemStack(Material.valueOf(args[6].toUpperCase(Locale.ROOT))));
                call(event);
                server.println("[console] Smelted: " + (event.isCancelled() ? "cancelled" : event.getResult().getAmount() + " " + event.getResult().getType()));
            }
            case "burn" ->
            {
                org.bukkit.event.inventory.FurnaceBurnEvent event = new org.bukkit.event.inventory.FurnaceBurnEvent(block, Integer.parseInt(args[5]));
                call(event);
                server.println("[console] Burn time: " + (event.isCancelled() ? "cancelled" : event.getBurnTime()));
            }
            default ->
            {
                org.bukkit.event.inventory.BrewEvent event = new org.bukkit.event.inventory.BrewEvent(block);
                call(event);
                server.println("[console] Brewed: " + !event.isCancelled());
            }
        }
    }

    /** `!spawn <type> <x> <y> <z> [world] [reason]`: spawns an entity as a plug-in would (spawn reason CUSTOM unless named) and prints its id. */
    private static void spawn(StandInServer server, String[] args)
    {
        EntityType type = EntityType.valueOf(args[1].toUpperCase(Locale.ROOT));
        World world = args.length > 5 ? server.world(args[5]) : server.world(StandInServer.DEFAULT_WORLD);
        Entity entity = world.spawnEntity(new Location(world, Double.parseDouble(args[2]), Double.parseDouble(args[3]),
                Double.parseDouble(args[4])), type);
        org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason reason = args.length > 6
                ? org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason.valueOf(args[6].toUpperCase(Locale.ROOT))
                : org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason.CUSTOM;
        StandInEntities.base(entity).setSpawnReason(reason);
        org.bukkit.event.entity.EntitySpawnEvent event = entity instanceof LivingEntity living
                ? new org.bukkit.event.entity.CreatureSpawnEvent(living, reason)
                : new org.bukkit.event.entity.EntitySpawnEvent(entity);
        call(event);
        if(event.isCancelled())
        {
            entity.remove();
            server.getConsoleSender().sendMessage("Spawn of " + type.name().toLowerCase(Locale.ROOT) + " cancelled");
            return;
        }
        server.getConsoleSender().sendMessage("Spawned " + type.name().toLowerCase(Locale.ROOT) + " " + entity.getUniqueId());
    }

    /**
     * `!explode <x> <y> <z> <radius> [world]`: primed TNT explodes there; EntityExplodeEvent carries the blocks
     * within the radius (not air or bedrock) and, unless it is cancelled, those left in its list become air.
     */
    private static void explode(StandInServer server, String[] args)
    {
        World world = args.length > 5 ? server.world(args[5]) : server.world(StandInServer.DEFAULT_WORLD);
        int x = Integer.parseInt(args[1]);
        int y = Integer.parseInt(args[2]);
        int z = Integer.parseInt(args[3]);
        double radius = Double.parseDouble(args[4]);
        int reach = (int) Math.ceil(radius);
        List<Block> blocks = new ArrayList<>();
        for(int dx = -reach; dx <= reach; dx++)
            for(int dy = -reach; dy <= reach; dy++)
                for(int dz = -reach; dz <= reach; dz++)
                {
                    Block block = world.getBlockAt(x + dx, y + dy, z + dz);
                    if(dx * dx + dy * dy + dz * dz <= radius * radius && !block.getType().isAir() && block.getType() != Material.BEDROCK)
                        blocks.add(block);
                }
        Location at = new Location(world, x + 0.5, y, z + 0.5);
        // A primed TNT already lying there (a plug-in's) is the one that explodes.
        Entity tnt = world.getEntities().stream().filter(entity -> entity.getType() == EntityType.TNT
                && entity.getLocation().distanceSquared(at) < 1).findFirst().orElseGet(() -> StandInEntities.create(EntityType.TNT, at));
        org.bukkit.event.entity.EntityExplodeEvent event = new org.bukkit.event.entity.EntityExplodeEvent(tnt, at, blocks, 1.0F);
        call(event);
        tnt.remove();
        if(event.isCancelled())
        {
            server.getConsoleSender().sendMessage("Explosion cancelled");
            return;
        }
        event.blockList().forEach(block -> block.setType(Material.AIR));
        server.getConsoleSender().sendMessage("Exploded " + event.blockList().size() + " block(s)");
    }

    /**
     * `!trade <p> <recipe-index>`: the player takes a trade of the open merchant. PlayerTradeEvent when the merchant is
     * a villager, else PlayerPurchaseEvent, fires first; unless it is cancelled the ingredients leave the inventory and the result
     * enters it. A player lacking the ingredients cannot take it.
     */
    private static void trade(StandInServer server, StandInPlayer player, int index)
    {
        org.bukkit.inventory.Merchant merchant = player.merchant();
        if(merchant == null || index < 0 || index >= merchant.getRecipes().size())
        {
            throw new IllegalArgumentException(player.getName() + " has no trade " + index + " open.");
        }
        org.bukkit.inventory.MerchantRecipe recipe = merchant.getRecipes().get(index);
        for(ItemStack ingredient : recipe.getIngredients())
        {
            int held = 0;
            for(ItemStack item : player.getInventory().getStorageContents())
                held += item != null && item.getType() == ingredient.getType() ? item.getAmount() : 0;
            if(held < ingredient.getAmount())
            {
                server.getConsoleSender().sendMessage(player.getName() + " lacks " + ingredient.getAmount() + " "
                        + ingredient.getType().name().toLowerCase(Locale.ROOT));
                return;
            }
        }
        io.papermc.paper.event.player.PlayerPurchaseEvent event = merchant instanceof org.bukkit.entity.AbstractVillager villager
                ? new io.papermc.paper.event.player.PlayerTradeEvent(player, villager, recipe, true, true)
                : new io.papermc.paper.event.player.PlayerPurchaseEvent(player, recipe, true, true);
        call(event);
        if(event.isCancelled())
        {
            return;
        }
        recipe.getIngredients().forEach(ingredient -> player.getInventory().removeItemAnySlot(ingredient.clone()));
        player.getInventory().addItem(recipe.getResult().clone());
        server.getConsoleSender().sendMessage(player.getName() + " traded for " + recipe.getResult().getAmount() + " "
                + recipe.getResult().getType().name().toLowerCase(Locale.ROOT));
    }

    /** `!craft <p> <material> [n]`: the player takes n of the material out of a crafting grid (CraftItemEvent). */
    private static void craft(Player player, ItemStack result)
    {
        InventoryView view = new StandInInventoryView(player, new StandInCraftingInventory(10), "Crafting");
        org.bukkit.event.inventory.CraftItemEvent event = new org.bukkit.event.inventory.CraftItemEvent(result::clone, view, 0,
                ClickType.LEFT, InventoryAction.PICKUP_ALL);
        call(event);
        if(!event.isCancelled())
        {
            player.getInventory().addItem(result);
        }
    }

    /** `!pickup <p> <material> [n]`: an item dropped at the player's feet is picked up (EntityPickupItemEvent). */
    private static void pickup(Player player, ItemStack stack)
    {
        Item item = player.getWorld().dropItem(player.getLocation(), stack);
        org.bukkit.event.entity.EntityPickupItemEvent event = new org.bukkit.event.entity.EntityPickupItemEvent(player, item);
        call(event);
        if(!event.isCancelled())
        {
            player.getInventory().addItem(item.getItemStack());
            item.remove();
        }
    }

    /** `!pickup <entity> <item-entity>`: the entity picks up the item entity unless EntityPickupItemEvent is cancelled. */
    private static void pickup(Entity entity, Item item)
    {
        org.bukkit.event.entity.EntityPickupItemEvent event = new org.bukkit.event.entity.EntityPickupItemEvent((LivingEntity) entity, item);
        call(event);
        if(!event.isCancelled() && item.isValid())
        {
            if(entity instanceof org.bukkit.inventory.InventoryHolder holder)
                holder.getInventory().addItem(item.getItemStack());
            item.remove();
        }
        StandInServer.get().getConsoleSender().sendMessage(entity.getName() + (event.isCancelled() ? " did not pick up " : " picked up ")
                + item.getItemStack().getType().name().toLowerCase(Locale.ROOT));
    }

    /** `!drop <p>`: the player throws the main-hand stack (PlayerDropItemEvent); a cancelled drop returns to the hand. */
    private static void drop(StandInServer server, Player player)
    {
        ItemStack hand = player.getInventory().getItemInMainHand();
        if(hand.getType().isAir())
            throw new IllegalArgumentException(player.getName() + " holds nothing.");
        player.getInventory().setItemInMainHand(null);
        Item item = player.getWorld().dropItem(player.getEyeLocation(), hand);
        org.bukkit.event.player.PlayerDropItemEvent event = new org.bukkit.event.player.PlayerDropItemEvent(player, item);
        call(event);
        if(event.isCancelled())
        {
            item.remove();
            player.getInventory().setItemInMainHand(hand);
            return;
        }
        server.getConsoleSender().sendMessage(player.getName() + " dropped " + hand.getType().name().toLowerCase(Locale.ROOT) + " " + item.getUniqueId());
    }

    /** `!breed <mother> <father>`: a young one of the mother's kind is born beside her (EntityBreedEvent). */
    private static void breed(StandInServer server, Entity mother, Entity father)
    {
        LivingEntity child = (LivingEntity) StandInEntities.create(mother.getType(), mother.getLocation());
        org.bukkit.event.entity.EntityBreedEvent event = new org.bukkit.event.entity.EntityBreedEvent(child);
        call(event);
        if(event.isCancelled())
        {
            child.remove();
            server.getConsoleSender().sendMessage(mother.getName() + " and " + father.getName() + " did not breed");
            return;
        }
        server.getConsoleSender().sendMessage(mother.getName() + " and " + father.getName() + " bred " + child.getUniqueId());
    }

    /** `!transform <entity> <type> [reason]` (default UNKNOWN): the entity becomes one of the type unless EntityTransformEvent is cancelled. */
    private static void transform(StandInServer server, Entity entity, String[] args)
    {
        Entity result = StandInEntities.create(EntityType.valueOf(args[2].toUpperCase(Locale.ROOT)), entity.getLocation());
        org.bukkit.event.entity.EntityTransformEvent event = new org.bukkit.event.entity.EntityTransformEvent(entity, result,
                org.bukkit.event.entity.EntityTransformEvent.TransformReason.valueOf(args.length > 3 ? args[3].toUpperCase(Locale.ROOT) : "UNKNOWN"));
        call(event);
        (event.isCancelled() ? result : entity).remove();
        server.getConsoleSender().sendMessage(entity.getName() + (event.isCancelled() ? " did not transform" : " transformed into " + result.getUniqueId()));
    }

    /** `!board <entity> <vehicle>`: the entity gets in unless VehicleEnterEvent is cancelled. */
    private static void board(StandInServer server, Entity entity, Entity vehicle)
    {
        org.bukkit.event.vehicle.VehicleEnterEvent event = new org.bukkit.event.vehicle.VehicleEnterEvent((org.bukkit.entity.Vehicle) vehicle, entity);
        call(event);
        boolean boarded = !event.isCancelled() && vehicle.addPassenger(entity);
        server.getConsoleSender().sendMessage(entity.getName() + (boarded ? " boarded " : " could not board ") + vehicle.getName());
    }

    /** The item stack `<material> [n]` named from the third word of an action on. */
    private static ItemStack item(String[] args)
    {
        Material type = Material.matchMaterial(args[2]);
        if(type == null)
        {
            throw new IllegalArgumentException("No material: " + args[2]);
        }
        return new ItemStack(type, args.length > 3 ? Integer.parseInt(args[3]) : 1);
    }

    /** A structure constant by its key, e.g. village_plains. */
    private static org.bukkit.generator.structure.Structure structure(String key) throws IllegalArgumentException
    {
        for(java.lang.reflect.Field field : org.bukkit.generator.structure.Structure.class.getFields())
        {
            try
            {
                if(field.get(null) instanceof org.bukkit.generator.structure.Structure structure && structure.getKey().getKey().equalsIgnoreCase(key))
                {
                    return structure;
                }
            }
            catch(IllegalAccessException e)
            {
                throw new IllegalArgumentException(e.getMessage());
            }
        }
        throw new IllegalArgumentException("Unknown structure " + key);
    }

    /** `!alignment <p> <action>`: records an action through the Alignments stand-in, which fires its change event. */
    private static void alignment(StandInServer server, Player player, String action)
    {
        org.bukkit.plugin.Plugin alignments = server.pluginManager().getPlugin("Alignments");
        if(alignments == null)
        {
            throw new IllegalArgumentException("No plug-in Alignments is loaded.");
        }
        try
        {
            ClassLoader loader = alignments.getClass().getClassLoader();
            Class<? extends Enum> actionClass = Class.forName("com.thunder.alignments.AlignmentAction", true, loader).asSubclass(Enum.class);
            Class.forName("com.thunder.alignments.AlignmentsApi", true, loader).getMethod("recordAction", UUID.class, String.class, actionClass,
                    UUID.class, String.class, String.class, String.class, boolean.class).invoke(alignments, player.getUniqueId(), player.getName(),
                    Enum.valueOf(actionClass, action.toUpperCase(Locale.ROOT).replace('-', '_')), null, "", player.getWorld().getName(), "console", false);
        }
        catch(ReflectiveOperationException e)
        {
            throw new IllegalArgumentException("Alignments action failed: " + e);
        }
    }

    /** Enables a loaded plug-in after start (one that is enabled is disabled first), which fires PluginEnableEvent. */
    private static void enable(StandInServer server, String name)
    {
        org.bukkit.plugin.Plugin plugin = server.pluginManager().getPlugin(name);
        if(plugin == null)
        {
            throw new IllegalArgumentException("No plug-in " + name + " is loaded.");
        }
        server.pluginManager().disablePlugin(plugin);
        server.pluginManager().enablePlugin(plugin);
    }

    /** `!combust <entity> [seconds]`: catches fire with no block or entity cause (as in sunlight), unless cancelled. */
    private static void combust(StandInServer server, Entity entity, int seconds)
    {
        org.bukkit.event.entity.EntityCombustEvent event = new org.bukkit.event.entity.EntityCombustEvent(entity);
        call(event);
        if(!event.isCancelled())
        {
            entity.setFireTicks(seconds * 20);
        }
        server.getConsoleSender().sendMessage(entity.getName() + (event.isCancelled() ? " does not burn" : " burns"));
    }

    /** `!inspect <entity>`: prints where an entity is, its health (and a player's food level) and its target. */
    private static void inspect(StandInServer server, Entity entity)
    {
        Location at = entity.getLocation();
        String line = String.format(Locale.ROOT, "%s (%s) at %.2f %.2f %.2f in %s", entity.getName(),
                entity.getType().name().toLowerCase(Locale.ROOT), at.getX(), at.getY(), at.getZ(), at.getWorld().getName());
        if(entity instanceof LivingEntity living)
        {
            line += String.format(Locale.ROOT, ", health %.1f", living.getHealth()) + (living.isDead() ? ", dead" : "");
        }
        if(entity instanceof Player player)
        {
            line += ", food " + player.getFoodLevel();
        }
        if(entity instanceof org.bukkit.entity.Mob mob && mob.getTarget() != null)
        {
            line += ", target " + mob.getTarget().getName();
        }
        server.getConsoleSender().sendMessage(line);
    }

    /**
     * `!view <p>`: what the player sees, the open inventory (else the own one), a line for each
     * filled slot with its item's name and lore.
     */
    private static void view(StandInServer server, Player player)
    {
        InventoryView view = player.getOpenInventory();
        Inventory inventory = view == null ? player.getInventory() : view.getTopInventory();
        server.getConsoleSender().sendMessage(player.getName() + " sees " + (view == null ? "the own inventory" : "\"" + view.getTitle() + "\""));
        for(int slot = 0; slot < inventory.getSize(); slot++)
        {
            ItemStack item = inventory.getItem(slot);
            if(item == null || item.getType().isAir())
            {
                continue;
            }
            String line = slot + ": " + item.getAmount() + "x " + item.getType().name().toLowerCase(Locale.ROOT);
            org.bukkit.inventory.meta.ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
            if(meta != null && meta.hasDisplayName())
            {
                line += " \"" + StandInServer.plain(meta.displayName()) + "\"";
            }
            if(meta != null && meta.hasLore())
            {
                line += " (" + String.join(" | ", meta.lore().stream().map(StandInServer::plain).toList()) + ")";
            }
            server.getConsoleSender().sendMessage(line);
        }
    }

    /** `!link <p> <text>`: the player clicks the link of that text in a message they were sent, e.g. `[2]`. */
    private static void link(StandInServer server, StandInPlayer player, String text)
    {
        String command = player.link(text);
        if(command == null)
        {
            throw new IllegalArgumentException(player.getName() + " was sent no link " + text);
        }
        server.chatCommand(player, command);
    }

    /** The online player of that name; one who is not online joins first. */
    private static Player player(StandInServer server, String name)
    {
        if(Bukkit.getPlayerExact(name) == null)
        {
            join(server, name);
        }
        return online(name);
    }

    private static Player online(String name)
    {
        Player player = Bukkit.getPlayerExact(name);
        if(player == null)
        {
            throw new IllegalArgumentException(name + " is not online.");
        }
        return player;
    }

    /** An online player by name, else an entity of any world by UUID, custom name, name or type name. */
    private static Entity entity(StandInServer server, String key)
    {
        Player player = Bukkit.getPlayerExact(key);
        if(player != null)
        {
            return player;
        }
        UUID id = null;
        try
        {
            id = UUID.fromString(key);
        }
        catch(IllegalArgumentException notUuid)
        {
            // matched by name below
        }
        for(World world : Bukkit.getWorlds())
        {
            for(Entity entity : world.getEntities())
            {
                Component custom = entity.customName();
                if(entity.getUniqueId().equals(id) || (custom != null && StandInServer.plain(custom).equals(key))
                        || entity.getName().equalsIgnoreCase(key) || entity.getType().name().equalsIgnoreCase(key))
                {
                    return entity;
                }
            }
        }
        throw new IllegalArgumentException("No player or entity: " + key);
    }

    private static Block block(Player player, String[] args, int first)
    {
        return player.getWorld().getBlockAt(Integer.parseInt(args[first]), Integer.parseInt(args[first + 1]),
                Integer.parseInt(args[first + 2]));
    }

    /**
     * `!sleep <p> <x> <y> <z> [problem]`: the player tries the bed there. With no problem and the event let
     * through, the bed becomes the spawn point (PlayerSetSpawnEvent) and the player sleeps; with a problem the
     * try fails unless a plug-in makes the player sleep.
     */
    private static void sleep(StandInServer server, StandInPlayer player, String[] args)
    {
        Block bed = block(player, args, 2);
        io.papermc.paper.block.bed.BedEnterProblem problem = args.length > 5
                ? io.papermc.paper.block.bed.BedEnterProblem.valueOf(args[5].toUpperCase(Locale.ROOT)) : null;
        org.bukkit.event.player.PlayerBedEnterEvent event = new org.bukkit.event.player.PlayerBedEnterEvent(player, bed, problem);
        call(event);
        if(problem == null && !event.isCancelled())
        {
            com.destroystokyo.paper.event.player.PlayerSetSpawnEvent spawn = new com.destroystokyo.paper.event.player.PlayerSetSpawnEvent(
                    player, com.destroystokyo.paper.event.player.PlayerSetSpawnEvent.Cause.BED, bed.getLocation());
            call(spawn);
            server.getConsoleSender().sendMessage(player.getName() + "'s spawn point " + (spawn.isCancelled() ? "was not set" : "set") + " at the bed");
            player.sleep(bed.getLocation(), false);
        }
        server.getConsoleSender().sendMessage(player.getName() + (player.isSleeping() ? " is asleep" : " could not sleep"
                + (problem == null ? "" : ": " + problem)));
    }

    /** `!wake <p>`: a sleeping player gets out of bed (PlayerBedLeaveEvent). */
    private static void wake(StandInServer server, StandInPlayer player)
    {
        if(!player.isSleeping())
        {
            server.getConsoleSender().sendMessage(player.getName() + " is not asleep");
            return;
        }
        player.setSleeping(false);
        call(new org.bukkit.event.player.PlayerBedLeaveEvent(player, player.getLocation().getBlock()));
        server.getConsoleSender().sendMessage(player.getName() + " woke up");
    }

    private static void call(Event event)
    {
        Bukkit.getPluginManager().callEvent(event);
    }

    /** Fires an asynchronous event on its own thread, as the server does, and waits for it. */
    private static void callAsync(Event event)
    {
        Thread thread = new Thread(() -> call(event), "Async " + event.getEventName());
        thread.start();
        try
        {
            thread.join();
        }
        catch(InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }
}
