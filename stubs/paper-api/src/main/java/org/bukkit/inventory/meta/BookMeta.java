// Stand-in of the Paper server API.
package org.bukkit.inventory.meta;

import net.kyori.adventure.text.Component;

public interface BookMeta extends ItemMeta
{
    BookMeta title(Component title);

    BookMeta author(Component author);

    void addPages(Component... pages);

    void setGeneration(Generation generation);

    @Override
    BookMeta clone();

    enum Generation
    {
        /**
         * The real enum also has COPY_OF_ORIGINAL, COPY_OF_COPY and TATTERED.
         */
        ORIGINAL
    }
}
