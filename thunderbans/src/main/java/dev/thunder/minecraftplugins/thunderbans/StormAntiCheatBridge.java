/*
 * Reads anti-cheat case data for the ban plugin through the StormAntiCheat service, which is
 * looked up again on every call. Each query falls back to an empty or default result when the
 * service is unregistered or its classes cannot be loaded.
 */
package dev.thunder.minecraftplugins.thunderbans;

import dev.thunder.minecraftplugins.stormanticheat.CaseRecord;
import dev.thunder.minecraftplugins.stormanticheat.StormAntiCheatApi;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

/** Optional bridge to StormAntiCheat; falls back to empty results when its service is absent. */
final class StormAntiCheatBridge {
    private final ThunderBansPlugin plugin;

    StormAntiCheatBridge(ThunderBansPlugin plugin) {
        this.plugin = plugin;
    }

    boolean available() {
        return api().isPresent();
    }

    List<EvidenceRecord> evidenceFor(UUID playerId) {
        // A null or all-zero id returns an empty list without querying the service.
        if (playerId == null || isZero(playerId)) {
            return List.of();
        }
        return api()
            .map(value -> value.cases(playerId).stream()
                .limit(5)
                .map(StormAntiCheatBridge::evidence)
                .toList())
            .orElse(List.of());
    }

    boolean caseExists(String value) {
        Optional<UUID> id = parseUuid(value);
        // Input that does not parse as a UUID gives false without touching the service.
        return id.isPresent() && api().flatMap(service -> service.caseById(id.orElseThrow())).isPresent();
    }

    String healthLine() {
        return api().map(StormAntiCheatApi::healthLine).orElse("unavailable");
    }

    private Optional<StormAntiCheatApi> api() {
        try {
            return Optional.ofNullable(plugin.getServer().getServicesManager().load(StormAntiCheatApi.class));
        } catch (NoClassDefFoundError ignored) {
            return Optional.empty();
        }
    }

    private static EvidenceRecord evidence(CaseRecord record) {
        String caption = "StormAntiCheat case for "
            + record.playerName()
            + " risk="
            + record.riskScore()
            + " status="
            + record.status().name().toLowerCase(Locale.ROOT);
        // The case id becomes the value, and the time is when this conversion ran.
        return new EvidenceRecord("anticheat", record.id().toString(), caption, System.currentTimeMillis());
    }

    private static Optional<UUID> parseUuid(String value) {
        try {
            return Optional.of(UUID.fromString(value));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }

    private static boolean isZero(UUID uuid) {
        return uuid.getMostSignificantBits() == 0L && uuid.getLeastSignificantBits() == 0L;
    }
}
