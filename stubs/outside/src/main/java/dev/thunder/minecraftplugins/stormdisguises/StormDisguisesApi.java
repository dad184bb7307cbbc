// Stand-in of StormDisguises, another project's plug-in.
package dev.thunder.minecraftplugins.stormdisguises;

public interface StormDisguisesApi
{
}
