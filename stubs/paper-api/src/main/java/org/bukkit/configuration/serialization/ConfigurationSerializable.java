// Stand-in of the Paper server API.
package org.bukkit.configuration.serialization;

import java.util.Map;

/**
 * An object that a configuration saves as the map from serialize(), tagged with its class name under
 * "==". The class also has {@code public static T deserialize(Map<String, Object>)}, which loading calls.
 */
public interface ConfigurationSerializable
{
    Map<String, Object> serialize();
}
