// Stand-in of the Paper server API.
package org.bukkit.block.banner;

public class Pattern
{
}
