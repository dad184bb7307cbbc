// Stand-in of the Paper server API.
package org.bukkit.inventory.meta;

public interface BlockStateMeta extends ItemMeta
{
    @Override
    BlockStateMeta clone();
}
