/*
 * Mutable per-player state keyed by UUID. It holds names, first-seen and last-seen times, toggles
 * such as AFK, vanish, god mode, flight, freeze and both spy modes, messaging and teleport-request
 * preferences, personal time and weather, a jail name, the last location and a set of unlimited
 * materials. The name, nickname, weather and jail name fields never hold null, because the
 * constructor and setters store empty text instead. Every flag starts off except messaging and
 * teleport requests, which start enabled.
 */
package dev.thunder.minecraftplugins.commandfoundry;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public final class PlayerProfile {

    /**
     * Sentinel for playerTimeTicks meaning no personal time is set; each new profile starts with
     * it.
     */
    public static final long PLAYER_TIME_RESET = -1L;

    private final UUID uuid;
    private String name;
    private String nickname = "";
    private boolean afk;
    private boolean vanished;
    private boolean god;
    private boolean flight;
    private boolean frozen;
    private boolean socialSpy;
    private boolean commandSpy;
    private boolean messagesEnabled = true;
    private boolean teleportRequestsEnabled = true;
    private boolean teleportAutoAccept;
    private long playerTimeTicks = PLAYER_TIME_RESET;
    /**
     * Weather and jail name start as empty text, and their setters store empty text for null.
     */
    private String playerWeather = "";
    private String jailName = "";
    private long firstSeenMillis;
    private long lastSeenMillis;
    /**
     * May be null: nothing assigns it until setLastLocation is called.
     */
    private StoredLocation lastLocation;
    /**
     * Keeps insertion order and ignores duplicates; handed out directly by unlimitedMaterials(),
     * so callers change it in place.
     */
    private final Set<String> unlimitedMaterials = new LinkedHashSet<>();

    /**
     * First-seen and last-seen both start at nowMillis; a null name is stored as empty text.
     */
    public PlayerProfile(UUID uuid, String name, long nowMillis) {
        this.uuid = uuid;
        this.name = name == null ? "" : name;
        this.firstSeenMillis = nowMillis;
        this.lastSeenMillis = nowMillis;
    }

    public UUID uuid() {
        return uuid;
    }

    public String name() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    public String nickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname == null ? "" : nickname;
    }

    public boolean afk() {
        return afk;
    }

    public void setAfk(boolean afk) {
        this.afk = afk;
    }

    public boolean vanished() {
        return vanished;
    }

    public void setVanished(boolean vanished) {
        this.vanished = vanished;
    }

    public boolean god() {
        return god;
    }

    public void setGod(boolean god) {
        this.god = god;
    }

    public boolean flight() {
        return flight;
    }

    public void setFlight(boolean flight) {
        this.flight = flight;
    }

    public boolean frozen() {
        return frozen;
    }

    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }

    public boolean socialSpy() {
        return socialSpy;
    }

    public void setSocialSpy(boolean socialSpy) {
        this.socialSpy = socialSpy;
    }

    public boolean commandSpy() {
        return commandSpy;
    }

    public void setCommandSpy(boolean commandSpy) {
        this.commandSpy = commandSpy;
    }

    public boolean messagesEnabled() {
        return messagesEnabled;
    }

    public void setMessagesEnabled(boolean messagesEnabled) {
        this.messagesEnabled = messagesEnabled;
    }

    public boolean teleportRequestsEnabled() {
        return teleportRequestsEnabled;
    }

    public void setTeleportRequestsEnabled(boolean teleportRequestsEnabled) {
        this.teleportRequestsEnabled = teleportRequestsEnabled;
    }

    public boolean teleportAutoAccept() {
        return teleportAutoAccept;
    }

    public void setTeleportAutoAccept(boolean teleportAutoAccept) {
        this.teleportAutoAccept = teleportAutoAccept;
    }

    public long playerTimeTicks() {
        return playerTimeTicks;
    }

    /**
     * No range check: any long is kept, including PLAYER_TIME_RESET.
     */
    public void setPlayerTimeTicks(long playerTimeTicks) {
        this.playerTimeTicks = playerTimeTicks;
    }

    public String playerWeather() {
        return playerWeather;
    }

    public void setPlayerWeather(String playerWeather) {
        this.playerWeather = playerWeather == null ? "" : playerWeather;
    }

    public Set<String> unlimitedMaterials() {
        return unlimitedMaterials;
    }

    public String jailName() {
        return jailName;
    }

    public void setJailName(String jailName) {
        this.jailName = jailName == null ? "" : jailName;
    }

    public long firstSeenMillis() {
        return firstSeenMillis;
    }

    /**
     * Both seen times can be overwritten after construction, so they need not match the
     * constructor's nowMillis.
     */
    public void setFirstSeenMillis(long firstSeenMillis) {
        this.firstSeenMillis = firstSeenMillis;
    }

    public long lastSeenMillis() {
        return lastSeenMillis;
    }

    public void setLastSeenMillis(long lastSeenMillis) {
        this.lastSeenMillis = lastSeenMillis;
    }

    public StoredLocation lastLocation() {
        return lastLocation;
    }

    public void setLastLocation(StoredLocation lastLocation) {
        this.lastLocation = lastLocation;
    }
}
