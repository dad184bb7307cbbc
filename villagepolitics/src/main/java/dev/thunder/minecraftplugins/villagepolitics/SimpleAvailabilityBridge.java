/*
 * Concrete OptionalServiceBridge that adds no behavior and passes the display name, API class name
 * and logger to super.
 */
package dev.thunder.minecraftplugins.villagepolitics;

import java.util.logging.Logger;

final class SimpleAvailabilityBridge extends OptionalServiceBridge {
    SimpleAvailabilityBridge(String displayName, String apiClassName, Logger logger) {
        super(displayName, apiClassName, logger);
    }
}
