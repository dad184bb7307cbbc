/*
 * Links the server to a web panel by creating login-link tokens, pushing server snapshots, polling
 * queued web actions, acknowledging their results, and sending global ban and revoke requests.
 * Network calls run in tasks handed to PluginSchedulers.runAsync. Polled actions are handed to
 * PluginSchedulers.run for execution, and each result is then acknowledged in its own async task.
 * The volatile fields health, lastSnapshotMillis, lastPollMillis and lastActionCount are written
 * by those tasks and read back by statusLine. The two AtomicBoolean flags allow at most one
 * snapshot post and one poll in flight at a time.
 */
package dev.thunder.minecraftplugins.thunderbans;

import dev.thunder.minecraftplugins.common.scheduler.PluginSchedulers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

final class ThunderBansWebSync {
    /**
     * One shared generator supplies the random bytes behind every link token.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private final ThunderBansPlugin plugin;
    private final ThunderBansWebActionHandler actionHandler;
    /**
     * Claimed by pushSnapshotAsync and released by postJsonAsync, either on its disabled path or
     * in its finally block; while it is set, further snapshot requests return without posting.
     */
    private final AtomicBoolean snapshotRunning = new AtomicBoolean();
    private final AtomicBoolean pollRunning = new AtomicBoolean();

    /**
     * Holds the outcome of whichever task finished last, for example "ok", "poll-http-500" or
     * "snapshot-io-failed", so an earlier failure is overwritten by a later success.
     */
    private volatile String health = "not-run";
    private volatile long lastSnapshotMillis;
    private volatile long lastPollMillis;
    private volatile int lastActionCount;

    ThunderBansWebSync(ThunderBansPlugin plugin) {
        this.plugin = plugin;
        this.actionHandler = new ThunderBansWebActionHandler(plugin);
    }

    /**
     * Returns the raw token to the caller, but the payload carries only its SHA-256 hash. The
     * token is returned even when sync is disabled or the post later fails.
     */
    String createWebLink(CommandSender sender) {
        byte[] tokenBytes = new byte[32];
        SECURE_RANDOM.nextBytes(tokenBytes);
        // 32 random bytes encode to 43 unpadded URL-safe Base64 characters, so the token is 47
        // characters long including the "tbw_" prefix.
        String token = "tbw_" + Base64.getUrlEncoder().withoutPadding().encodeToString(tokenBytes);
        // Senders that are not players, such as the console, get a UUID built from two zero longs
        // and the name "Console".
        UUID actorId = sender instanceof Player player ? player.getUniqueId() : new UUID(0L, 0L);
        String actorName = sender instanceof Player player ? player.getName() : "Console";
        long nowMillis = System.currentTimeMillis();
        // The 60L factor keeps the arithmetic in long; for example, 15 minutes gives 15 * 60 *
        // 1000 = 900000 ms after nowMillis.
        long expiresMillis = nowMillis + plugin.settings().web().linkTokenMinutes() * 60L * 1000L;
        StringBuilder payload = new StringBuilder(1024);
        payload.append('{');
        field(payload, "kind", "web_link"); comma(payload);
        field(payload, "serverId", plugin.settings().web().serverId()); comma(payload);
        field(payload, "serverName", plugin.effectiveServerName()); comma(payload);
        // Only the hash of the server secret is sent, never the secret itself.
        field(payload, "serverSecretHash", sha256(plugin.settings().web().serverSecret())); comma(payload);
        field(payload, "pluginVersion", plugin.getPluginMeta().getVersion()); comma(payload);
        field(payload, "onlineMode", plugin.onlineMode() ? 1L : 0L); comma(payload);
        field(payload, "serverMode", plugin.settings().serverMode()); comma(payload);
        field(payload, "networkId", plugin.settings().networkId()); comma(payload);
        field(payload, "tokenHash", sha256(token)); comma(payload);
        field(payload, "playerUuid", actorId.toString()); comma(payload);
        field(payload, "playerName", actorName); comma(payload);
        field(payload, "primaryGroup", plugin.thunderPermsBridge().primaryGroup(actorId)); comma(payload);
        // groups writes its own "groups" key and array, so no field() call is needed here.
        groups(payload, plugin.thunderPermsBridge().groups(actorId)); comma(payload);
        field(payload, "createdMillis", nowMillis); comma(payload);
        field(payload, "expiresMillis", expiresMillis);
        payload.append('}');
        // The snapshot flag is false because this post must not touch snapshotRunning.
        postJsonAsync(plugin.settings().web().registerUrl(), payload.toString(), "web-link", false);
        return token;
    }

    void pushSnapshotAsync() {
        if (!ThunderBansWebClient.ready(plugin.settings().web())) {
            health = "sync-disabled";
            return;
        }
        // If another snapshot is already in flight, this call is dropped rather than queued.
        if (!snapshotRunning.compareAndSet(false, true)) {
            return;
        }
        // The snapshot body is built on the calling thread before the post is handed off.
        postJsonAsync(plugin.settings().web().ingestUrl(), ThunderBansWebSnapshot.build(plugin), "snapshot", true);
    }

    void pollActionsAsync() {
        if (!ThunderBansWebClient.ready(plugin.settings().web())) {
            health = "sync-disabled";
            return;
        }
        // Claims the poll slot, which the finally block below releases whatever the outcome.
        if (!pollRunning.compareAndSet(false, true)) {
            return;
        }
        PluginSchedulers.runAsync(plugin, () -> {
            List<ThunderBansWebAction> actions;
            try {
                ThunderBansWebClient.WebResponse response = ThunderBansWebClient.poll(plugin.settings().web());
                // A non-OK status leaves lastPollMillis and lastActionCount unchanged, so they
                // keep describing the last successful poll.
                if (!response.ok()) {
                    health = "poll-http-" + response.status();
                    return;
                }
                actions = parseActions(response.body());
                lastPollMillis = System.currentTimeMillis();
                lastActionCount = actions.size();
                health = "ok";
            } catch (IllegalArgumentException exception) {
                health = "poll-url-invalid";
                plugin.getLogger().warning(exception.getMessage());
                return;
            } catch (IOException exception) {
                health = "poll-io-failed";
                plugin.getLogger().log(Level.WARNING, "ThunderBans web action poll failed.", exception);
                return;
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                health = "poll-interrupted";
                plugin.getLogger().warning("ThunderBans web action poll was interrupted.");
                return;
            } finally {
                // The flag is released before the polled actions run, so a new poll can start
                // while this batch is still waiting to execute.
                pollRunning.set(false);
            }
            // This line is reached only after a successful poll, because every catch branch
            // returns, so actions is always assigned here.
            if (!actions.isEmpty()) {
                // Each action is executed and acknowledged one by one, then a single snapshot push
                // reports the resulting state.
                PluginSchedulers.run(plugin, () -> {
                    for (ThunderBansWebAction action : actions) {
                        ackAsync(actionHandler.execute(action));
                    }
                    pushSnapshotAsync();
                });
            }
        });
    }
    /**
     * A zero timestamp means no successful snapshot or poll has happened since this object was
     * created.
     */
    String statusLine() {
        return "enabled=" + plugin.settings().web().enabled()
                + " sync=" + plugin.settings().web().syncEnabled()
                + " health=" + health
                + " lastSnapshot=" + lastSnapshotMillis
                + " lastPoll=" + lastPollMillis
                + " lastActions=" + lastActionCount;
    }

    /**
     * Returns true once the request is queued, not when it succeeds; the HTTP outcome shows up
     * only in health.
     */
    boolean queueGlobalBanAsync(BanRecord record, UUID actorId, String actorName) {
        if (!ThunderBansWebClient.ready(plugin.settings().web())) {
            health = "sync-disabled";
            return false;
        }
        // LinkedHashMap keeps the form fields in the order they are inserted here.
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("server_id", plugin.settings().web().serverId());
        fields.put("action_type", "BAN_CREATE");
        // A null actor is sent as a UUID built from two zero longs, and a null or blank name is
        // sent as "unknown".
        fields.put("actor_uuid", actorId == null ? new UUID(0L, 0L).toString() : actorId.toString());
        fields.put("actor_name", actorName == null || actorName.isBlank() ? "unknown" : actorName);
        fields.put("ban_id", record.id());
        fields.put("target_uuid", record.targetUuid().toString());
        fields.put("target_name", record.targetName());
        fields.put("reason", record.reason());
        fields.put("rating", record.rating());
        fields.put("expires_at_millis", Long.toString(record.expiresAtMillis()));
        fields.put("scope", BanScope.GLOBAL.key());
        fields.put("source", "command-global");
        fields.put("created_millis", Long.toString(record.createdMillis()));
        postFormAsync(plugin.settings().web().fanoutUrl(), fields, "global-ban-fanout");
        return true;
    }

    /**
     * Same flow as queueGlobalBanAsync, but it identifies the ban only by the free-form target
     * string and sends no ban details.
     */
    boolean queueGlobalRevokeAsync(String target, UUID actorId, String actorName) {
        if (!ThunderBansWebClient.ready(plugin.settings().web())) {
            health = "sync-disabled";
            return false;
        }
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("server_id", plugin.settings().web().serverId());
        fields.put("action_type", "BAN_REVOKE");
        fields.put("actor_uuid", actorId == null ? new UUID(0L, 0L).toString() : actorId.toString());
        fields.put("actor_name", actorName == null || actorName.isBlank() ? "unknown" : actorName);
        // A null target is sent as an empty value instead of failing.
        fields.put("target", target == null ? "" : target);
        fields.put("scope", BanScope.GLOBAL.key());
        fields.put("source", "command-global");
        postFormAsync(plugin.settings().web().fanoutUrl(), fields, "global-revoke-fanout");
        return true;
    }

    /**
     * Returns the digest as 64 lowercase hex characters. A null input hashes the same as an empty
     * string.
     */
    static String sha256(String token) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hashed = digest.digest((token == null ? "" : token).getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(hashed.length * 2);
            for (byte value : hashed) {
                // Masking with 0xff turns a negative byte into 0 to 255, so every byte prints as
                // exactly two hex digits.
                builder.append(String.format("%02x", value & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable.", exception);
        }
    }

    /**
     * The snapshot flag decides whether this post updates lastSnapshotMillis and owns the release
     * of snapshotRunning.
     */
    private void postJsonAsync(String url, String payload, String label, boolean snapshot) {
        if (!ThunderBansWebClient.ready(plugin.settings().web())) {
            health = "sync-disabled";
            if (snapshot) {
                // Without this release, snapshotRunning would stay set after a disabled run, and
                // every later snapshot request would be dropped.
                snapshotRunning.set(false);
            }
            return;
        }
        PluginSchedulers.runAsync(plugin, () -> {
            try {
                ThunderBansWebClient.WebResponse response = ThunderBansWebClient.postJson(plugin.settings().web(), url, payload);
                if (response.ok()) {
                    if (snapshot) {
                        lastSnapshotMillis = System.currentTimeMillis();
                    }
                    health = "ok";
                } else {
                    health = label + "-http-" + response.status();
                }
            } catch (IllegalArgumentException exception) {
                health = label + "-url-invalid";
                plugin.getLogger().warning(exception.getMessage());
            } catch (IOException exception) {
                health = label + "-io-failed";
                plugin.getLogger().log(Level.WARNING, "ThunderBans web " + label + " sync failed.", exception);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                health = label + "-interrupted";
                plugin.getLogger().warning("ThunderBans web " + label + " sync was interrupted.");
            } finally {
                // Releasing the flag in finally frees it on success, HTTP error and each caught
                // exception alike.
                if (snapshot) {
                    snapshotRunning.set(false);
                }
            }
        });
    }

    /**
     * The form fields are copied out of the result on the calling thread. When sync is disabled,
     * the ack is skipped without touching health.
     */
    private void ackAsync(ThunderBansWebActionResult result) {
        if (!ThunderBansWebClient.ready(plugin.settings().web())) {
            return;
        }
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("server_id", plugin.settings().web().serverId());
        fields.put("id", result.id());
        fields.put("success", Boolean.toString(result.success()));
        fields.put("message", result.message());
        PluginSchedulers.runAsync(plugin, () -> {
            try {
                ThunderBansWebClient.WebResponse response = ThunderBansWebClient.postForm(
                        plugin.settings().web(), plugin.settings().web().ackUrl(), fields);
                // A successful ack leaves health as it was instead of setting "ok".
                if (!response.ok()) {
                    health = "ack-http-" + response.status();
                }
            } catch (IOException exception) {
                health = "ack-io-failed";
                plugin.getLogger().log(Level.WARNING, "ThunderBans web action ACK failed.", exception);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                health = "ack-interrupted";
                plugin.getLogger().warning("ThunderBans web action ACK was interrupted.");
            } catch (IllegalArgumentException exception) {
                health = "ack-url-invalid";
                plugin.getLogger().warning(exception.getMessage());
            }
        });
    }

    /**
     * Performs no readiness check of its own, so both callers check ready before calling it.
     */
    private void postFormAsync(String url, Map<String, String> fields, String label) {
        PluginSchedulers.runAsync(plugin, () -> {
            try {
                ThunderBansWebClient.WebResponse response = ThunderBansWebClient.postForm(plugin.settings().web(), url, fields);
                if (response.ok()) {
                    health = "ok";
                } else {
                    health = label + "-http-" + response.status();
                }
            } catch (IllegalArgumentException exception) {
                health = label + "-url-invalid";
                plugin.getLogger().warning(exception.getMessage());
            } catch (IOException exception) {
                health = label + "-io-failed";
                plugin.getLogger().log(Level.WARNING, "ThunderBans web " + label + " failed.", exception);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                health = label + "-interrupted";
                plugin.getLogger().warning("ThunderBans web " + label + " was interrupted.");
            }
        });
    }
    /**
     * Reads one action per line, splitting on any line-break sequence, and skips blank lines and
     * lines starting with "#".
     */
    private static List<ThunderBansWebAction> parseActions(String body) {
        List<ThunderBansWebAction> actions = new ArrayList<>();
        if (body == null || body.isBlank()) {
            return actions;
        }
        for (String line : body.split("\\R")) {
            String trimmed = line.trim();
            if (trimmed.isBlank() || trimmed.startsWith("#")) {
                continue;
            }
            actions.add(ThunderBansWebAction.parse(trimmed));
        }
        // Returns an unmodifiable list, which the poll task then hands to the PluginSchedulers.run
        // task.
        return List.copyOf(actions);
    }

    /**
     * Writes a complete "groups" JSON array, escaping each name and putting commas only between
     * entries; an empty list yields [].
     */
    private static void groups(StringBuilder builder, List<String> groups) {
        builder.append("\"groups\":[");
        boolean first = true;
        for (String group : groups) {
            if (!first) {
                comma(builder);
            }
            first = false;
            builder.append('"').append(ThunderBansWebJson.escape(group)).append('"');
        }
        builder.append(']');
    }

    /**
     * Both field overloads pass straight through to ThunderBansWebJson.field, keeping the
     * payload-building code above compact.
     */
    private static void field(StringBuilder builder, String name, String value) {
        ThunderBansWebJson.field(builder, name, value);
    }

    private static void field(StringBuilder builder, String name, long value) {
        ThunderBansWebJson.field(builder, name, value);
    }

    private static void comma(StringBuilder builder) {
        builder.append(',');
    }
}
