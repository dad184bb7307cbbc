/*
 * Contract for a prank scene that starts on a victim player and accepts a panic message.
 */
package dev.thunder.minecraftplugins.justaprankbro;

import org.bukkit.entity.Player;

interface PrankScene {
    void start(Player victim);

    void panic(String message);
}
