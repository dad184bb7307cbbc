/*
 * Places a named fake-player NPC at a village's centre for a politics event through an optional
 * NPCs service, using reflection. bind resolves three API methods. createEventNpc first checks the
 * service's nmsAvailable result and the village's world, then calls ensureLinkedFakePlayer
 * followed by setLinkedProtection. Missing handles, a result other than true or an unloaded world
 * end the call silently, while invocation failures are logged.
 */
package dev.thunder.minecraftplugins.villagepolitics;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

final class NpcsBridge extends OptionalServiceBridge {
    private static final String NAMESPACE = "villagepolitics";
    private Method ensureLinkedFakePlayer;
    private Method setLinkedProtection;
    private Method nmsAvailable;

    NpcsBridge(Logger logger) {
        super("NPCs", "dev.thunder.minecraftplugins.npcs.NpcsApi", logger);
    }

    @Override
    protected void bind(Class<?> apiClass, Object provider) throws ReflectiveOperationException {
        ensureLinkedFakePlayer = apiClass.getMethod("ensureLinkedFakePlayer", String.class, UUID.class, String.class,
                Location.class);
        setLinkedProtection = apiClass.getMethod("setLinkedProtection", String.class, UUID.class, boolean.class,
                long.class);
        nmsAvailable = apiClass.getMethod("nmsAvailable");
    }

    void createEventNpc(PoliticsEvent event, PoliticsVillageState village) {
        if (!available() || ensureLinkedFakePlayer == null || setLinkedProtection == null || nmsAvailable == null) {
            return;
        }
        try {
            // Boolean.TRUE.equals treats a null or non-Boolean return as false, so the NPC is
            // created only when the service returns true.
            if (!Boolean.TRUE.equals(nmsAvailable.invoke(provider().orElseThrow()))) {
                return;
            }
            World world = Bukkit.getWorld(village.worldName());
            if (world == null) {
                return;
            }
            // The key is a name-based UUID of "villagepolitics:" plus the event id, so repeated
            // calls for the same event pass the same key.
            UUID key = UUID.nameUUIDFromBytes(("villagepolitics:" + event.id()).getBytes(StandardCharsets.UTF_8));
            // Adding 0.5 to X and Z puts the NPC in the middle of the centre block rather than on
            // its corner.
            Location location = new Location(world, village.centerX() + 0.5, village.centerY(), village.centerZ() + 0.5);
            String name = switch (event.type()) {
                case PEACE_TALKS -> "Village Diplomat";
                case TRADE_CARAVAN -> "Village Trader";
                case BOUNTY_NOTICE -> "Village Warden";
                default -> "Village Messenger";
            };
            ensureLinkedFakePlayer.invoke(provider().orElseThrow(), NAMESPACE, key, name, location);
            // This call uses the same NAMESPACE and key as the call above, so it targets the NPC
            // just linked. 200L fills the long parameter bound in bind.
            setLinkedProtection.invoke(provider().orElseThrow(), NAMESPACE, key, true, 200L);
        } catch (IllegalAccessException | InvocationTargetException | RuntimeException exception) {
            logger().log(Level.WARNING, displayName() + " bridge call failed.", exception);
        }
    }
}
