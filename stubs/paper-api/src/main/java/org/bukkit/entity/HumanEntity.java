// Stand-in of the Paper server API.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Declares only some of Paper's HumanEntity methods.
 */
public interface HumanEntity extends LivingEntity, AnimalTamer, InventoryHolder, net.kyori.adventure.audience.Audience
{
    @Override
    PlayerInventory getInventory();

    Inventory getEnderChest();

    GameMode getGameMode();

    void setGameMode(GameMode mode);

    InventoryView openInventory(Inventory inventory);

    void openInventory(InventoryView view);

    InventoryView getOpenInventory();

    void closeInventory();

    ItemStack getItemInHand();

    int getFoodLevel();

    void setFoodLevel(int value);

    void setSaturation(float value);

    void setExhaustion(float value);
}
