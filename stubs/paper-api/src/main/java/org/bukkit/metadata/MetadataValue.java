// Stand-in of the Paper server API.
package org.bukkit.metadata;

public interface MetadataValue
{
    boolean asBoolean();
}
