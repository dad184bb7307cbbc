// Stand-in of the Paper server API.
package org.bukkit.inventory.view;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.Merchant;

public interface MerchantView extends InventoryView
{
    Merchant getMerchant();
}
