// Stand-in of the Paper server API.
package org.bukkit.inventory.view.builder;

import net.kyori.adventure.text.Component;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.Merchant;

public interface MerchantInventoryViewBuilder<V extends InventoryView> extends InventoryViewBuilder<V>
{
    @Override
    MerchantInventoryViewBuilder<V> title(Component title);

    MerchantInventoryViewBuilder<V> merchant(Merchant merchant);

    MerchantInventoryViewBuilder<V> checkReachable(boolean checkReachable);
}
