// Stand-in of the Paper server API.
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

public interface SkullMeta extends ItemMeta
{
    boolean setOwningPlayer(OfflinePlayer owner);

    @Override
    SkullMeta clone();
}
