// Stand-in of the Paper server API.
package org.bukkit.metadata;

import java.util.List;

public interface Metadatable
{
    List<MetadataValue> getMetadata(String metadataKey);

    boolean hasMetadata(String metadataKey);
}
