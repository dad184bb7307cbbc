// Stand-in of the Paper server API.
package org.bukkit.block;

import net.kyori.adventure.text.Component;
import org.bukkit.NamespacedKey;

public interface Skull extends TileState
{
    Component customName();

    void customName(Component customName);

    NamespacedKey getNoteBlockSound();

    void setNoteBlockSound(NamespacedKey sound);
}
