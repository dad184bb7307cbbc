/*
 * Spawns, moves, equips and removes server-side fake players by reflecting into the server's
 * internal classes, and controls which online players see them by sending entity packets to each
 * viewer. Most public methods first call available(), which runs initialize() once to resolve
 * every class, constructor, method, field and enum constant; if any lookup fails, those calls do
 * nothing or return empty or false, and spawn throws. spawn returns an NmsNpcHandle that every
 * later call takes back. One NpcVisibilityState records which viewer currently sees which NPC, and
 * the sync, hide, metadata and equipment paths consult or update it before sending packets.
 */
package dev.thunder.minecraftplugins.npcs;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class NmsFakePlayerAdapter {
    private final Logger logger;
    private final NpcSettings settings;
    /**
     * Keyed by NPC uuid and viewer uuid; visibility.sync returns the transition (SHOW, UPDATE,
     * HIDE or another action) that decides which packets go out, so it must change only alongside
     * the matching packets.
     */
    private final NpcVisibilityState visibility = new NpcVisibilityState();

    /**
     * Set before any lookup runs, so a failed lookup is attempted only once and available then
     * stays false for the life of the adapter.
     */
    private boolean initialized;
    private boolean available;
    /**
     * All reflective handles below stay null until initialize() finishes without error; code that
     * reads them runs only after available() or the spawn check reports true.
     */
    private Class<?> gameProfileClass;
    private Class<?> minecraftServerClass;
    private Class<?> serverLevelClass;
    private Class<?> serverPlayerClass;
    private Class<?> clientInformationClass;
    private Class<?> gameTypeClass;
    private Class<?> connectionClass;
    private Class<?> packetFlowClass;
    private Class<?> listenerClass;
    private Class<?> commonCookieClass;
    private Class<?> removalReasonClass;
    private Class<?> packetClass;
    private Class<?> entityClass;
    private Class<?> entityTypeClass;
    private Class<?> vec3Class;
    private Class<?> playerInfoUpdatePacketClass;
    private Class<?> playerInfoActionClass;
    private Class<?> playerInfoRemovePacketClass;
    private Class<?> addEntityPacketClass;
    private Class<?> setEntityDataPacketClass;
    private Class<?> rotateHeadPacketClass;
    private Class<?> teleportEntityPacketClass;
    private Class<?> removeEntitiesPacketClass;

    private Constructor<?> gameProfileConstructor;
    private Constructor<?> serverPlayerConstructor;
    private Constructor<?> connectionConstructor;
    private Constructor<?> listenerConstructor;
    private Constructor<?> playerInfoUpdateConstructor;
    private Constructor<?> playerInfoRemoveConstructor;
    private Constructor<?> addEntityPacketConstructor;
    private Constructor<?> setEntityDataPacketConstructor;
    private Constructor<?> rotateHeadPacketConstructor;
    private Constructor<?> removeEntitiesPacketConstructor;

    private Method clientInformationDefaultMethod;
    private Method addNewPlayerMethod;
    private Method addFreshEntityMethod;
    private Method removePlayerImmediatelyMethod;
    private Method entityRemoveMethod;
    private Method levelPlayersMethod;
    private Method setGameModeMethod;
    private Method absSnapToMethod;
    private Method setInvulnerableMethod;
    private Method getChunkSourceMethod;
    private Method chunkMoveMethod;
    private Method createInitialCookieMethod;
    private Method craftPlayerHandleMethod;
    private Method connectionSendMethod;
    private Method getIdMethod;
    private Method getUuidMethod;
    private Method getXMethod;
    private Method getYMethod;
    private Method getZMethod;
    private Method getXRotMethod;
    private Method getYRotMethod;
    private Method getDeltaMovementMethod;
    private Method getEntityDataMethod;
    private Method getNonDefaultEntityDataMethod;
    private Method isAliveMethod;
    private Method isRemovedMethod;
    private Method getBukkitEntityMethod;
    private Method positionMoveRotationOfMethod;
    private Method teleportPacketFactoryMethod;
    private Field playerConnectionField;
    private Field entityTypePlayerField;

    /**
     * Enum values and the PLAYER entity type, resolved by name during initialize() and reused for
     * every NPC.
     */
    private Object adventureGameType;
    private Object serverboundPacketFlow;
    private Object discardedRemovalReason;
    private Object addPlayerAction;
    private Object entityTypePlayer;

    public NmsFakePlayerAdapter(Logger logger, NpcSettings settings) {
        this.logger = logger;
        this.settings = settings;
    }

    /**
     * The first call triggers the lazy lookups, so callers can use this as both the initializer
     * and the capability check.
     */
    public boolean available() {
        initialize();
        return available;
    }

    /**
     * Builds a GameProfile from the given uuid and name, creates a ServerPlayer with default
     * client information, snaps it to the location and gives it a packet listener. It then sets
     * adventure mode and the configured invulnerability and adds it to the world in one of two
     * ways. No packets are sent here; viewers see the NPC only through syncVisibility.
     */
    public NmsNpcHandle spawn(UUID uuid, String profileName, Location location) {
        initialize();
        if (!available) {
            throw new IllegalStateException("NMS fake-player support is unavailable.");
        }
        // Checked up front so a missing world fails with a clear message instead of a failed
        // reflective call on null.
        if (location == null || location.getWorld() == null) {
            throw new IllegalStateException("Fake-player NPC spawn location has no world.");
        }
        try {
            // The server and level handles are fetched from the Bukkit implementation classes on
            // each spawn, by method name, because those classes are only known at runtime.
            Object server = Bukkit.getServer().getClass().getMethod("getServer").invoke(Bukkit.getServer());
            Object level = location.getWorld().getClass().getMethod("getHandle").invoke(location.getWorld());
            Object profile = gameProfileConstructor.newInstance(uuid, profileName);
            Object clientInformation = clientInformationDefaultMethod.invoke(null);
            Object serverPlayer = serverPlayerConstructor.newInstance(server, level, profile, clientInformation);
            absSnapToMethod.invoke(serverPlayer, location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
            installConnection(server, serverPlayer, profile);
            setGameModeMethod.invoke(serverPlayer, adventureGameType);
            setInvulnerableMethod.invoke(serverPlayer, settings.invulnerable());

            // A counted NPC is registered through addNewPlayer. Otherwise it is added as a plain
            // entity, which must report success, and is then pulled back out of the level's
            // players list so it does not count as a player in that world.
            boolean countedAsWorldPlayer = settings.fakePlayer().countAsWorldPlayer();
            if (countedAsWorldPlayer) {
                addNewPlayerMethod.invoke(level, serverPlayer);
            } else {
                boolean added = (boolean) addFreshEntityMethod.invoke(level, serverPlayer);
                if (!added) {
                    throw new IllegalStateException("Server rejected non-counted fake-player entity.");
                }
                removeFromLevelPlayers(level, serverPlayer);
            }
            // The world name is captured here so sameWorld can compare against it later without
            // touching the entity.
            return new NmsNpcHandle(uuid, serverPlayer, level, countedAsWorldPlayer, NpcVisibilityRules.worldName(location));
        } catch (ReflectiveOperationException exception) {
            // rootCause unwraps InvocationTargetException, so the thrown cause is the server's own
            // exception rather than the reflection wrapper.
            throw new IllegalStateException("Could not spawn NMS fake player.", rootCause(exception));
        }
    }

    /**
     * Updates only the server-side position; viewers see the move when syncVisibility later
     * reports UPDATE with updateVisible true. Counted NPCs are moved in the chunk source so chunk
     * tracking follows them. Uncounted ones are removed from the level players list again so they
     * stay out of it after the move. Failures are logged, not thrown.
     */
    public void move(NmsNpcHandle handle, Location location) {
        if (!available()) {
            return;
        }
        try {
            absSnapToMethod.invoke(handle.serverPlayer(), location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
            if (handle.countedAsWorldPlayer()) {
                Object chunkSource = getChunkSourceMethod.invoke(handle.serverLevel());
                chunkMoveMethod.invoke(chunkSource, handle.serverPlayer());
            } else {
                removeFromLevelPlayers(handle.serverLevel(), handle.serverPlayer());
            }
        } catch (ReflectiveOperationException exception) {
            logger.log(Level.WARNING, "Could not move fake-player NPC " + handle.uuid() + ".", rootCause(exception));
        }
    }

    /**
     * Removal packets go to all online players and the visibility records are dropped before the
     * entity leaves the world. If sending fails, the exception is logged and the world removal
     * below is skipped for this call.
     */
    public void remove(NmsNpcHandle handle) {
        if (!available()) {
            return;
        }
        try {
            sendRemoveToAll(handle);
            visibility.removeNpc(handle.uuid());
            if (handle.countedAsWorldPlayer()) {
                // Counted NPCs leave through the level's player removal; uncounted ones are
                // removed as ordinary entities. Both use the DISCARDED reason.
                removePlayerImmediatelyMethod.invoke(handle.serverLevel(), handle.serverPlayer(), discardedRemovalReason);
            } else {
                entityRemoveMethod.invoke(handle.serverPlayer(), discardedRemovalReason);
            }
        } catch (ReflectiveOperationException exception) {
            logger.log(Level.WARNING, "Could not remove fake-player NPC " + handle.uuid() + ".", rootCause(exception));
        }
    }

    /**
     * Alive means the entity reports isAlive and is not marked removed. When inspection fails,
     * this returns true, so callers keep treating the NPC as present.
     */
    public boolean isAlive(NmsNpcHandle handle) {
        if (!available()) {
            return false;
        }
        try {
            boolean alive = (boolean) isAliveMethod.invoke(handle.serverPlayer());
            boolean removed = (boolean) isRemovedMethod.invoke(handle.serverPlayer());
            return alive && !removed;
        } catch (ReflectiveOperationException exception) {
            logger.log(Level.WARNING, "Could not inspect fake-player NPC " + handle.uuid() + " death state.", rootCause(exception));
            return true;
        }
    }

    /**
     * Returns the Bukkit view of the server entity. It is empty when support is missing, when the
     * view is not a Player, or when the lookup fails.
     */
    public Optional<Player> fakePlayer(NmsNpcHandle handle) {
        if (!available()) {
            return Optional.empty();
        }
        try {
            Object bukkitEntity = getBukkitEntityMethod.invoke(handle.serverPlayer());
            return bukkitEntity instanceof Player fakePlayer ? Optional.of(fakePlayer) : Optional.empty();
        } catch (ReflectiveOperationException exception) {
            logger.log(Level.WARNING, "Could not resolve fake-player NPC " + handle.uuid() + ".", rootCause(exception));
            return Optional.empty();
        }
    }

    /**
     * Returns true only when the swing and damage were handed to NpcCombatActions; false when
     * unavailable, when the entity has no LivingEntity view, or when reflection fails.
     */
    public boolean attack(NmsNpcHandle handle, LivingEntity target, double damage) {
        if (!available()) {
            return false;
        }
        try {
            Object bukkitEntity = getBukkitEntityMethod.invoke(handle.serverPlayer());
            if (!(bukkitEntity instanceof LivingEntity attacker)) {
                return false;
            }
            NpcCombatActions.swingAndDamage(attacker, target, damage);
            return true;
        } catch (ReflectiveOperationException exception) {
            logger.log(Level.WARNING, "Could not animate fake-player NPC " + handle.uuid() + " attack.", rootCause(exception));
            return false;
        }
    }

    /**
     * A null item becomes AIR, and any other item is cloned, so later changes to the caller's
     * stack do not reach the NPC. The item is placed in the matching inventory slot and pushed
     * only to viewers currently marked visible. For example, slot HEAD with a null item clears the
     * helmet and sends AIR for HEAD to each visible viewer. Any slot outside the six handled here
     * returns without sending.
     */
    public void setEquipment(NmsNpcHandle handle, EquipmentSlot slot, ItemStack item) {
        if (!available()) {
            return;
        }
        try {
            Object bukkitEntity = getBukkitEntityMethod.invoke(handle.serverPlayer());
            // Both patterns are needed only to bind the same object under two types; the inventory
            // comes from the Player view and the equipment change takes the LivingEntity.
            if (!(bukkitEntity instanceof Player fakePlayer) || !(bukkitEntity instanceof LivingEntity livingEntity)) {
                return;
            }
            ItemStack applied = item == null ? new ItemStack(Material.AIR) : item.clone();
            PlayerInventory inventory = fakePlayer.getInventory();
            switch (slot) {
                case HAND -> inventory.setItemInMainHand(applied);
                case OFF_HAND -> inventory.setItemInOffHand(applied);
                case HEAD -> inventory.setHelmet(applied);
                case CHEST -> inventory.setChestplate(applied);
                case LEGS -> inventory.setLeggings(applied);
                case FEET -> inventory.setBoots(applied);
                default -> {
                    return;
                }
            }
            sendEquipmentToVisibleViewers(handle, livingEntity, Map.of(slot, applied));
        } catch (ReflectiveOperationException exception) {
            logger.log(Level.WARNING, "Could not equip fake-player NPC " + handle.uuid() + ".", rootCause(exception));
        }
    }

    /**
     * Applies the single-viewer sync to each viewer in turn; an empty collection sends nothing.
     */
    public void syncVisibility(
            NmsNpcHandle handle,
            Location location,
            Collection<? extends Player> viewers,
            Map<EquipmentSlot, ItemStack> equipment,
            boolean updateVisible
    ) {
        if (!available()) {
            return;
        }
        for (Player viewer : viewers) {
            syncVisibility(handle, location, viewer, equipment, updateVisible);
        }
    }

    /**
     * NpcVisibilityRules decides from the NPC location and the viewer's location whether the NPC
     * should be visible. visibility.sync records that result and returns the transition. SHOW
     * sends the spawn packets, then the supplied equipment. UPDATE sends a teleport only when
     * updateVisible is true. HIDE sends the removal packets. Because the state is recorded before
     * sending, a failed send is logged while the record already holds the new visibility.
     */
    public void syncVisibility(
            NmsNpcHandle handle,
            Location location,
            Player viewer,
            Map<EquipmentSlot, ItemStack> equipment,
            boolean updateVisible
    ) {
        if (!available() || viewer == null) {
            return;
        }
        boolean shouldBeVisible = NpcVisibilityRules.visible(location, viewer.getLocation());
        NpcVisibilityAction action = visibility.sync(handle.uuid(), viewer.getUniqueId(), shouldBeVisible);
        try {
            switch (action) {
                case SHOW -> {
                    sendSpawnPackets(handle, viewer);
                    sendEquipmentToViewer(handle, viewer, equipment);
                }
                case UPDATE -> {
                    if (updateVisible) {
                        sendTeleportPackets(handle, viewer);
                    }
                }
                case HIDE -> sendRemovePackets(handle, viewer);
                default -> {
                }
            }
        } catch (ReflectiveOperationException exception) {
            logger.log(Level.WARNING, "Could not sync fake-player NPC " + handle.uuid() + " visibility for " + viewer.getName() + ".", rootCause(exception));
        }
    }

    /**
     * Sends removal packets only when the record flips to hidden, that is, only when the viewer
     * was marked visible. Viewers already hidden or never seen get nothing.
     */
    public void hideFrom(NmsNpcHandle handle, Player viewer) {
        if (available() && viewer != null) {
            if (visibility.sync(handle.uuid(), viewer.getUniqueId(), false) != NpcVisibilityAction.HIDE) {
                return;
            }
            try {
                sendRemovePackets(handle, viewer);
            } catch (ReflectiveOperationException exception) {
                logger.log(Level.WARNING, "Could not hide fake-player NPC " + handle.uuid() + " from " + viewer.getName() + ".", rootCause(exception));
            }
        }
    }

    /**
     * Drops every visibility record for this viewer without sending packets; it needs no
     * reflective support, so it runs even when the adapter is unavailable.
     */
    public void forgetViewer(Player viewer) {
        if (viewer != null) {
            visibility.removeViewer(viewer.getUniqueId());
        }
    }

    /**
     * Compares the world name stored at spawn with the location's world name, ignoring case. A
     * null handle or a null stored name gives false; no reflective lookups are needed.
     */
    public boolean sameWorld(NmsNpcHandle handle, Location location) {
        return handle != null && handle.worldName() != null && handle.worldName().equalsIgnoreCase(NpcVisibilityRules.worldName(location));
    }

    /**
     * Builds one metadata packet from the entity's non-default data and sends it to each online
     * player marked visible. When there is no non-default data, nothing is sent.
     */
    public void updateMetadata(NmsNpcHandle handle) {
        if (!available()) {
            return;
        }
        try {
            Object packet = metadataPacket(handle.serverPlayer());
            if (packet == null) {
                return;
            }
            for (Player viewer : Bukkit.getOnlinePlayers()) {
                if (visibility.visible(handle.uuid(), viewer.getUniqueId())) {
                    sendPacket(viewer, packet);
                }
            }
        } catch (ReflectiveOperationException exception) {
            logger.log(Level.WARNING, "Could not update fake-player NPC " + handle.uuid() + " metadata.", rootCause(exception));
        }
    }

    /**
     * Creates a Connection with the SERVERBOUND flow, an initial listener cookie for the profile
     * with the flag false, and a game packet listener. It then stores the listener in the fake
     * player's connection field, the same field sendPacket reads for real viewers.
     */
    private void installConnection(Object server, Object serverPlayer, Object profile) throws ReflectiveOperationException {
        Object connection = connectionConstructor.newInstance(serverboundPacketFlow);
        Object cookie = createInitialCookieMethod.invoke(null, profile, false);
        Object listener = listenerConstructor.newInstance(server, connection, serverPlayer, cookie);
        playerConnectionField.set(serverPlayer, listener);
    }

    /**
     * All lookups sit in one try, so a single missing class, member or enum constant leaves the
     * whole adapter unavailable and logs one warning. Classes are loaded first because the
     * constructor and method signatures below are built from them.
     */
    private void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        try {
            gameProfileClass = Class.forName("com.mojang.authlib.GameProfile");
            minecraftServerClass = Class.forName("net.minecraft.server.MinecraftServer");
            serverLevelClass = Class.forName("net.minecraft.server.level.ServerLevel");
            serverPlayerClass = Class.forName("net.minecraft.server.level.ServerPlayer");
            clientInformationClass = Class.forName("net.minecraft.server.level.ClientInformation");
            gameTypeClass = Class.forName("net.minecraft.world.level.GameType");
            connectionClass = Class.forName("net.minecraft.network.Connection");
            packetFlowClass = Class.forName("net.minecraft.network.protocol.PacketFlow");
            listenerClass = Class.forName("net.minecraft.server.network.ServerGamePacketListenerImpl");
            commonCookieClass = Class.forName("net.minecraft.server.network.CommonListenerCookie");
            removalReasonClass = Class.forName("net.minecraft.world.entity.Entity$RemovalReason");
            packetClass = Class.forName("net.minecraft.network.protocol.Packet");
            entityClass = Class.forName("net.minecraft.world.entity.Entity");
            entityTypeClass = Class.forName("net.minecraft.world.entity.EntityType");
            vec3Class = Class.forName("net.minecraft.world.phys.Vec3");
            playerInfoUpdatePacketClass = Class.forName("net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket");
            playerInfoActionClass = Class.forName("net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket$Action");
            playerInfoRemovePacketClass = Class.forName("net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket");
            addEntityPacketClass = Class.forName("net.minecraft.network.protocol.game.ClientboundAddEntityPacket");
            setEntityDataPacketClass = Class.forName("net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket");
            rotateHeadPacketClass = Class.forName("net.minecraft.network.protocol.game.ClientboundRotateHeadPacket");
            teleportEntityPacketClass = Class.forName("net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket");
            removeEntitiesPacketClass = Class.forName("net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket");

            gameProfileConstructor = gameProfileClass.getConstructor(UUID.class, String.class);
            serverPlayerConstructor = serverPlayerClass.getConstructor(minecraftServerClass, serverLevelClass, gameProfileClass, clientInformationClass);
            connectionConstructor = connectionClass.getConstructor(packetFlowClass);
            listenerConstructor = listenerClass.getConstructor(minecraftServerClass, connectionClass, serverPlayerClass, commonCookieClass);
            playerInfoUpdateConstructor = playerInfoUpdatePacketClass.getConstructor(playerInfoActionClass, serverPlayerClass);
            playerInfoRemoveConstructor = playerInfoRemovePacketClass.getConstructor(List.class);
            // The argument order that addEntityPacket follows: entity id, uuid, x, y, z, x
            // rotation, y rotation, entity type, an int data value, the velocity vector and a
            // double head rotation.
            addEntityPacketConstructor = addEntityPacketClass.getConstructor(
                    int.class,
                    UUID.class,
                    double.class,
                    double.class,
                    double.class,
                    float.class,
                    float.class,
                    entityTypeClass,
                    int.class,
                    vec3Class,
                    double.class
            );
            setEntityDataPacketConstructor = setEntityDataPacketClass.getConstructor(int.class, List.class);
            rotateHeadPacketConstructor = rotateHeadPacketClass.getConstructor(entityClass, byte.class);
            removeEntitiesPacketConstructor = removeEntitiesPacketClass.getConstructor(int[].class);

            clientInformationDefaultMethod = clientInformationClass.getMethod("createDefault");
            addNewPlayerMethod = serverLevelClass.getMethod("addNewPlayer", serverPlayerClass);
            addFreshEntityMethod = serverLevelClass.getMethod("addFreshEntity", entityClass);
            removePlayerImmediatelyMethod = serverLevelClass.getMethod("removePlayerImmediately", serverPlayerClass, removalReasonClass);
            entityRemoveMethod = entityClass.getMethod("remove", removalReasonClass);
            levelPlayersMethod = serverLevelClass.getMethod("players");
            setGameModeMethod = serverPlayerClass.getMethod("setGameMode", gameTypeClass);
            absSnapToMethod = serverPlayerClass.getMethod("absSnapTo", double.class, double.class, double.class, float.class, float.class);
            setInvulnerableMethod = serverPlayerClass.getMethod("setInvulnerable", boolean.class);
            getChunkSourceMethod = serverLevelClass.getMethod("getChunkSource");
            // The chunk source's class is taken from the getter's return type, so it never has to
            // be named.
            Class<?> chunkSourceClass = getChunkSourceMethod.getReturnType();
            chunkMoveMethod = chunkSourceClass.getMethod("move", serverPlayerClass);
            createInitialCookieMethod = commonCookieClass.getMethod("createInitial", gameProfileClass, boolean.class);
            // sendPacket uses the CraftPlayer handle to reach a viewer's server-side player and
            // its connection.
            craftPlayerHandleMethod = Class.forName("org.bukkit.craftbukkit.entity.CraftPlayer").getMethod("getHandle");
            connectionSendMethod = listenerClass.getMethod("send", packetClass);
            getIdMethod = entityClass.getMethod("getId");
            getUuidMethod = entityClass.getMethod("getUUID");
            getXMethod = entityClass.getMethod("getX");
            getYMethod = entityClass.getMethod("getY");
            getZMethod = entityClass.getMethod("getZ");
            getXRotMethod = entityClass.getMethod("getXRot");
            getYRotMethod = entityClass.getMethod("getYRot");
            getDeltaMovementMethod = entityClass.getMethod("getDeltaMovement");
            getEntityDataMethod = entityClass.getMethod("getEntityData");
            getNonDefaultEntityDataMethod = Class.forName("net.minecraft.network.syncher.SynchedEntityData").getMethod("getNonDefaultValues");
            isAliveMethod = entityClass.getMethod("isAlive");
            isRemovedMethod = entityClass.getMethod("isRemoved");
            getBukkitEntityMethod = entityClass.getMethod("getBukkitEntity");
            positionMoveRotationOfMethod = Class.forName("net.minecraft.world.entity.PositionMoveRotation").getMethod("of", entityClass);
            // The teleport packet comes from a static factory that takes an entity id, a
            // position-and-rotation snapshot, a set and a boolean, rather than from a constructor.
            teleportPacketFactoryMethod = teleportEntityPacketClass.getMethod(
                    "teleport",
                    int.class,
                    Class.forName("net.minecraft.world.entity.PositionMoveRotation"),
                    Set.class,
                    boolean.class
            );
            // This field is written for the fake player in installConnection and read for each
            // viewer in sendPacket.
            playerConnectionField = serverPlayerClass.getField("connection");
            entityTypePlayerField = entityTypeClass.getField("PLAYER");

            adventureGameType = enumConstant(gameTypeClass, "ADVENTURE");
            serverboundPacketFlow = enumConstant(packetFlowClass, "SERVERBOUND");
            discardedRemovalReason = enumConstant(removalReasonClass, "DISCARDED");
            addPlayerAction = enumConstant(playerInfoActionClass, "ADD_PLAYER");
            entityTypePlayer = entityTypePlayerField.get(null);

            // Reached only when every lookup above succeeded.
            available = true;
        } catch (ReflectiveOperationException | LinkageError exception) {
            logger.log(Level.WARNING, "NMS fake-player support is unavailable on this server version.", exception);
            available = false;
        }
    }

    /**
     * Resolves an enum constant through its static valueOf. An unknown name makes valueOf throw,
     * and Method.invoke wraps that in InvocationTargetException, so initialize() treats it like
     * any other failed lookup.
     */
    private Object enumConstant(Class<?> enumClass, String name) throws ReflectiveOperationException {
        Method valueOf = enumClass.getMethod("valueOf", String.class);
        return valueOf.invoke(null, name);
    }

    /**
     * Mutates the list the level returns, and does so only when that result is a List; any other
     * result is left untouched.
     */
    private void removeFromLevelPlayers(Object level, Object serverPlayer) throws ReflectiveOperationException {
        Object players = levelPlayersMethod.invoke(level);
        if (players instanceof List<?> list) {
            list.remove(serverPlayer);
        }
    }

    /**
     * The teleport packet is built from the entity's current position and rotation, so move must
     * have run first for the viewer to see the new spot. A separate head rotation packet follows
     * with the same yaw.
     */
    private void sendTeleportPackets(NmsNpcHandle handle, Player viewer) throws ReflectiveOperationException {
        Object packet = teleportPacketFactoryMethod.invoke(
                null,
                getIdMethod.invoke(handle.serverPlayer()),
                positionMoveRotationOfMethod.invoke(null, handle.serverPlayer()),
                Set.of(),
                true
        );
        Object headPacket = rotateHeadPacketConstructor.newInstance(handle.serverPlayer(), rotationByte(handle.serverPlayer()));
        sendPacket(viewer, packet);
        sendPacket(viewer, headPacket);
    }

    /**
     * Both packets are built once and sent to every online player, whether or not they were marked
     * visible. Viewers still recorded as seeing the NPC who are no longer online are then marked
     * hidden. The records of online viewers are dropped afterwards by visibility.removeNpc in
     * remove.
     */
    private void sendRemoveToAll(NmsNpcHandle handle) throws ReflectiveOperationException {
        Object removeEntityPacket = removeEntityPacket(handle);
        Object removeInfoPacket = playerInfoRemoveConstructor.newInstance(List.of(handle.uuid()));
        Set<UUID> sentViewers = new HashSet<>();
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            sendPacket(viewer, removeEntityPacket);
            sendPacket(viewer, removeInfoPacket);
            sentViewers.add(viewer.getUniqueId());
        }
        for (UUID viewerId : visibility.viewers(handle.uuid())) {
            if (!sentViewers.contains(viewerId)) {
                visibility.sync(handle.uuid(), viewerId, false);
            }
        }
    }

    /**
     * Removes the entity, then the player-info entry, for one viewer; the same pair
     * sendRemoveToAll sends to everyone.
     */
    private void sendRemovePackets(NmsNpcHandle handle, Player viewer) throws ReflectiveOperationException {
        sendPacket(viewer, removeEntityPacket(handle));
        sendPacket(viewer, playerInfoRemoveConstructor.newInstance(List.of(handle.uuid())));
    }

    private Object removeEntityPacket(NmsNpcHandle handle) throws ReflectiveOperationException {
        // The id array is wrapped explicitly in an Object[], so newInstance receives it as the
        // constructor's single int[] argument.
        return removeEntitiesPacketConstructor.newInstance(new Object[]{new int[]{(int) getIdMethod.invoke(handle.serverPlayer())}});
    }

    /**
     * The player-info entry goes first so the client has the profile when the player entity
     * arrives. Metadata follows only when there is non-default data, then the head rotation. When
     * the tab list is disabled in settings, the info entry is removed right after spawning, so the
     * entity stays while the tab entry goes.
     */
    private void sendSpawnPackets(NmsNpcHandle handle, Player viewer) throws ReflectiveOperationException {
        sendPacket(viewer, playerInfoUpdateConstructor.newInstance(addPlayerAction, handle.serverPlayer()));
        sendPacket(viewer, addEntityPacket(handle.serverPlayer()));
        Object metadataPacket = metadataPacket(handle.serverPlayer());
        if (metadataPacket != null) {
            sendPacket(viewer, metadataPacket);
        }
        sendPacket(viewer, rotateHeadPacketConstructor.newInstance(handle.serverPlayer(), rotationByte(handle.serverPlayer())));
        if (!settings.fakePlayer().showInTabList()) {
            sendPacket(viewer, playerInfoRemoveConstructor.newInstance(List.of(handle.uuid())));
        }
    }

    /**
     * Sends each slot change to online players marked visible, through Bukkit's per-viewer
     * equipment update; the server inventory was already changed by the caller.
     */
    private void sendEquipmentToVisibleViewers(NmsNpcHandle handle, LivingEntity livingEntity, Map<EquipmentSlot, ItemStack> equipment) {
        if (equipment.isEmpty()) {
            return;
        }
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            if (visibility.visible(handle.uuid(), viewer.getUniqueId())) {
                equipment.forEach((slot, item) -> viewer.sendEquipmentChange(livingEntity, slot, item));
            }
        }
    }

    /**
     * Used right after SHOW so a freshly spawned NPC appears with the supplied items. An empty
     * map, or a Bukkit view that is not a LivingEntity, sends nothing.
     */
    private void sendEquipmentToViewer(NmsNpcHandle handle, Player viewer, Map<EquipmentSlot, ItemStack> equipment) throws ReflectiveOperationException {
        if (equipment.isEmpty()) {
            return;
        }
        Object bukkitEntity = getBukkitEntityMethod.invoke(handle.serverPlayer());
        if (bukkitEntity instanceof LivingEntity livingEntity) {
            equipment.forEach((slot, item) -> viewer.sendEquipmentChange(livingEntity, slot, item));
        }
    }

    /**
     * The data value is always 0, the velocity is the entity's current delta movement, and the
     * head rotation reuses the y rotation widened from Float to double.
     */
    private Object addEntityPacket(Object serverPlayer) throws ReflectiveOperationException {
        return addEntityPacketConstructor.newInstance(
                getIdMethod.invoke(serverPlayer),
                getUuidMethod.invoke(serverPlayer),
                getXMethod.invoke(serverPlayer),
                getYMethod.invoke(serverPlayer),
                getZMethod.invoke(serverPlayer),
                getXRotMethod.invoke(serverPlayer),
                getYRotMethod.invoke(serverPlayer),
                entityTypePlayer,
                0,
                getDeltaMovementMethod.invoke(serverPlayer),
                ((Float) getYRotMethod.invoke(serverPlayer)).doubleValue()
        );
    }

    /**
     * Returns null only when the non-default data list is empty; callers treat null as nothing to
     * send.
     */
    private Object metadataPacket(Object serverPlayer) throws ReflectiveOperationException {
        Object entityData = getEntityDataMethod.invoke(serverPlayer);
        Object packedItems = getNonDefaultEntityDataMethod.invoke(entityData);
        if (packedItems instanceof List<?> list && list.isEmpty()) {
            return null;
        }
        return setEntityDataPacketConstructor.newInstance(getIdMethod.invoke(serverPlayer), packedItems);
    }

    /**
     * Converts degrees to steps of 1/256 of a turn. A yaw of 90 gives floor(90*256/360) = 64. A
     * yaw of 270 gives 192, which the byte cast wraps to -64; a yaw of -90 also gives -64, the
     * same direction.
     */
    private byte rotationByte(Object serverPlayer) throws ReflectiveOperationException {
        float rotation = (float) getYRotMethod.invoke(serverPlayer);
        return (byte) Math.floor(rotation * 256.0F / 360.0F);
    }

    /**
     * Reaches the viewer's server-side player through CraftPlayer.getHandle and sends through its
     * listener. A viewer whose connection field is null is skipped without error.
     */
    private void sendPacket(Player viewer, Object packet) throws ReflectiveOperationException {
        Object viewerHandle = craftPlayerHandleMethod.invoke(viewer);
        Object connection = playerConnectionField.get(viewerHandle);
        if (connection != null) {
            connectionSendMethod.invoke(connection, packet);
        }
    }

    /**
     * Only InvocationTargetException with a cause is unwrapped; other reflective exceptions, such
     * as a missing member or illegal access, are returned as they are.
     */
    private Throwable rootCause(ReflectiveOperationException exception) {
        if (exception instanceof InvocationTargetException invocationTargetException && invocationTargetException.getCause() != null) {
            return invocationTargetException.getCause();
        }
        return exception;
    }
}
