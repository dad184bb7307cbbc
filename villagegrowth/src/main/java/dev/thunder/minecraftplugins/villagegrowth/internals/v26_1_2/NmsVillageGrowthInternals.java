/*
 * Implements the villager logistics hooks on the server's own villager and item entities behind
 * the Bukkit wrappers. Two flags set at construction split its behaviour. With the inventory flag
 * off, or when an argument is not a server-side wrapper, inventory and pickup calls go to a new
 * Bukkit fallback. With the brain flag off, the movement calls return without effect. When brain
 * control is on, collect and deposit targets are written as expiring walk and look memories, and
 * clearLogisticsControl erases them again.
 */
package dev.thunder.minecraftplugins.villagegrowth.internals.v26_1_2;

import dev.thunder.minecraftplugins.villagegrowth.internals.PaperVillageGrowthInternals;
import dev.thunder.minecraftplugins.villagegrowth.internals.VillageGrowthInternals;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.behavior.BlockPosTracker;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.schedule.Activity;
import net.minecraft.world.item.ItemStack;

import org.bukkit.Location;
import org.bukkit.craftbukkit.entity.CraftItem;
import org.bukkit.craftbukkit.entity.CraftVillager;
import org.bukkit.craftbukkit.inventory.CraftItemStack;
import org.bukkit.entity.Item;
import org.bukkit.entity.Villager;

public final class NmsVillageGrowthInternals implements VillageGrowthInternals {
    /**
     * When true, reads, writes and pickups use the villager's own container instead of the Bukkit
     * inventory view.
     */
    private final boolean villagerInventoryEnabled;
    /**
     * Gates the three movement methods; when false they do nothing.
     */
    private final boolean brainControlEnabled;

    public NmsVillageGrowthInternals(boolean villagerInventoryEnabled, boolean brainControlEnabled) {
        this.villagerInventoryEnabled = villagerInventoryEnabled;
        this.brainControlEnabled = brainControlEnabled;
    }

    @Override
    public String mode() {
        return "nms-v26_1_2";
    }

    @Override
    public boolean available() {
        return true;
    }

    @Override
    public boolean usesNativeVillagerInventory() {
        return villagerInventoryEnabled;
    }

    @Override
    public List<VillagerInventorySlot> villagerInventory(Villager villager) {
        // Falls back when the flag is off or the villager is not a CraftVillager, because
        // getHandle is needed to reach the container.
        if (!villagerInventoryEnabled || !(villager instanceof CraftVillager craftVillager)) {
            return new PaperVillageGrowthInternals().villagerInventory(villager);
        }

        SimpleContainer inventory = craftVillager.getHandle().getInventory();
        List<VillagerInventorySlot> slots = new ArrayList<>(inventory.getContainerSize());
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack nmsItem = inventory.getItem(slot);
            // Empty stacks are skipped, and kept ones are turned into Bukkit copies, so callers
            // cannot change the container through them.
            if (!nmsItem.isEmpty()) {
                slots.add(new VillagerInventorySlot(slot, CraftItemStack.asBukkitCopy(nmsItem)));
            }
        }
        return List.copyOf(slots);
    }

    @Override
    public void setVillagerInventorySlot(Villager villager, int slot, org.bukkit.inventory.ItemStack item) {
        if (!villagerInventoryEnabled || !(villager instanceof CraftVillager craftVillager)) {
            new PaperVillageGrowthInternals().setVillagerInventorySlot(villager, slot, item);
            return;
        }
        SimpleContainer inventory = craftVillager.getHandle().getInventory();
        // Out-of-range slots are ignored, as in the fallback.
        if (slot < 0 || slot >= inventory.getContainerSize()) {
            return;
        }
        // Null, air and non-positive stacks are written as the container's empty stack, not null.
        if (item == null || item.getType().isAir() || item.getAmount() <= 0) {
            inventory.setItem(slot, ItemStack.EMPTY);
            return;
        }
        // A copy is stored, so later changes to the caller's stack do not reach the villager.
        inventory.setItem(slot, CraftItemStack.asNMSCopy(item));
    }

    @Override
    public PickupResult forcePickup(Villager villager, Item item) {
        org.bukkit.inventory.ItemStack stack = item.getItemStack();
        if (stack == null || stack.getAmount() <= 0 || stack.getType().isAir()) {
            return PickupResult.failed("invalid item");
        }

        // The native path needs both the villager and the item as server-side wrappers; otherwise
        // the fallback handles the pickup.
        if (!villagerInventoryEnabled || !(villager instanceof CraftVillager craftVillager)
                || !(item instanceof CraftItem craftItem)) {
            return new PaperVillageGrowthInternals().forcePickup(villager, item);
        }

        // Before insertion, the item's pickup delay is cleared and its target is set to this
        // villager's UUID.
        craftItem.getHandle().setNoPickUpDelay();
        craftItem.getHandle().setTarget(villager.getUniqueId());
        int originalAmount = stack.getAmount();
        // addItem receives a copy and returns the remainder that did not fit, or an empty stack
        // when all of it was taken.
        ItemStack offered = CraftItemStack.asNMSCopy(stack);
        ItemStack leftover = craftVillager.getHandle().getInventory().addItem(offered);
        int leftoverAmount = leftover.isEmpty() ? 0 : leftover.getCount();
        // With 16 offered and a remainder of 6, 10 land in the inventory and 6 are reported as
        // cargo, as in the fallback.
        int inventoryAmount = Math.max(0, originalAmount - leftoverAmount);
        int cargoAmount = Math.max(0, originalAmount - inventoryAmount);
        if (inventoryAmount + cargoAmount <= 0) {
            return PickupResult.failed("villager inventory rejected item");
        }
        // The item entity is discarded once the amounts are counted.
        craftItem.getHandle().discard();
        return new PickupResult(inventoryAmount, cargoAmount, true, "");
    }

    @Override
    public void markCollectTarget(Villager villager, Item item, double speed, int ttlTicks) {
        // Needs brain control and server-side wrappers for both entities; otherwise the call has
        // no effect.
        if (!brainControlEnabled || !(villager instanceof CraftVillager craftVillager)
                || !(item instanceof CraftItem craftItem)) {
            return;
        }
        Brain<?> brain = craftVillager.getHandle().getBrain();
        // The item's coordinates are rounded down to the block containing them, and that block
        // becomes the walk and look target.
        BlockPos blockPos = BlockPos.containing(
                item.getLocation().getX(),
                item.getLocation().getY(),
                item.getLocation().getZ()
        );
        // The item entity is stored as the wanted item, with the same one-tick minimum expiry as
        // the walk target.
        brain.setMemoryWithExpiry(
                MemoryModuleType.NEAREST_VISIBLE_WANTED_ITEM,
                craftItem.getHandle(),
                Math.max(1L, ttlTicks)
        );
        markTarget(brain, blockPos, speed, ttlTicks);
    }

    @Override
    public void markDepositTarget(Villager villager, Location location, double speed, int ttlTicks) {
        // Deposit targets skip the wanted-item memory and set only the walk and look targets.
        if (!brainControlEnabled || !(villager instanceof CraftVillager craftVillager)) {
            return;
        }
        Brain<?> brain = craftVillager.getHandle().getBrain();
        markTarget(
                brain,
                BlockPos.containing(location.getX(), location.getY(), location.getZ()),
                speed,
                ttlTicks
        );
    }

    @Override
    public void clearLogisticsControl(Villager villager) {
        // Does nothing when brain control is off, so memories set elsewhere are left alone.
        if (!brainControlEnabled || !(villager instanceof CraftVillager craftVillager)) {
            return;
        }
        Brain<?> brain = craftVillager.getHandle().getBrain();
        // Erases the walk, look and wanted-item memories set by the mark methods, plus the
        // unreachable-target timestamp and the panicking flag.
        brain.eraseMemory(MemoryModuleType.WALK_TARGET);
        brain.eraseMemory(MemoryModuleType.LOOK_TARGET);
        brain.eraseMemory(MemoryModuleType.NEAREST_VISIBLE_WANTED_ITEM);
        brain.eraseMemory(MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE);
        brain.eraseMemory(MemoryModuleType.IS_PANICKING);
    }

    /**
     * Shared by both mark methods; the memories expire after ttl ticks, so the villager is
     * released even if clearLogisticsControl is never called.
     */
    private void markTarget(Brain<?> brain, BlockPos target, double speed, int ttlTicks) {
        long ttl = Math.max(1L, ttlTicks);
        // Speed is clamped to 0.1 to 3.0 and ttl to at least one tick: speed 5.0 becomes 3.0, 0.0
        // becomes 0.1, and ttlTicks 0 becomes 1.
        float speedModifier = (float) Math.max(0.1D, Math.min(3.0D, speed));
        // A leftover unreachable-target timestamp is cleared before the new target is set.
        brain.eraseMemory(MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE);
        brain.setMemoryWithExpiry(
                MemoryModuleType.WALK_TARGET,
                new WalkTarget(target, speedModifier, 1),
                ttl
        );
        brain.setMemoryWithExpiry(
                MemoryModuleType.LOOK_TARGET,
                new BlockPosTracker(target),
                ttl
        );
        // Switches the brain to the idle activity if its requirements allow it.
        brain.setActiveActivityIfPossible(Activity.IDLE);
    }
}
