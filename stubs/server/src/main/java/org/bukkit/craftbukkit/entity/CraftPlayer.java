// Stand-in server: a player with a server-internal handle; every stand-in player is one.
package org.bukkit.craftbukkit.entity;

import net.minecraft.server.level.ServerPlayer;
import org.bukkit.entity.Player;

public interface CraftPlayer extends Player
{
    ServerPlayer getHandle();
}
