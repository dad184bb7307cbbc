/*
 * Keeps all bans and appeal tickets in two insertion-ordered maps keyed by id, and every read or
 * write of those maps runs under the instance lock. load refills the maps from storage. Each
 * mutating method stores an updated copy of a record and then calls changed, which saves when
 * configured and requests a web snapshot push. Apart from load, no method removes a ban; bans are
 * only marked inactive, so revoked, replaced and reduced bans stay in the map. Each ban carries a
 * SHA-256 hex hash of its player access token, an HMAC keyed by the server secret.
 */
package dev.thunder.minecraftplugins.thunderbans;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class ThunderBansService {
    private static final SecureRandom RANDOM = new SecureRandom();
    private final ThunderBansPlugin plugin;
    private final ThunderBansStorage storage;
    /**
     * LinkedHashMap keeps load and insertion order, which is the order revoke and
     * reduceGlobalToLocal search in and the order storage receives.
     */
    private final Map<String, BanRecord> bans = new LinkedHashMap<>();
    private final Map<String, TicketRecord> tickets = new LinkedHashMap<>();

    ThunderBansService(ThunderBansPlugin plugin, ThunderBansStorage storage) {
        this.plugin = plugin;
        this.storage = storage;
    }

    /**
     * Clearing first makes a repeated load replace the maps rather than merge into them. A loaded
     * ban whose hash is missing or malformed gets one here without calling changed, so the new
     * hash reaches storage only on the next save.
     */
    synchronized void load() {
        bans.clear();
        tickets.clear();
        ThunderBansStorage.Snapshot snapshot = storage.load();
        for (BanRecord ban : snapshot.bans()) {
            bans.put(ban.id(), ensurePlayerAccessHash(ban));
        }
        for (TicketRecord ticket : snapshot.tickets()) {
            tickets.put(ticket.id(), ticket);
        }
    }

    synchronized void save() {
        storage.save(bans.values(), tickets.values());
    }

    synchronized BanRecord ban(
            UUID targetUuid,
            String targetName,
            UUID actorUuid,
            String actorName,
            String reason,
            long expiresAtMillis,
            BanScope scope,
            String source,
            String rating,
            List<EvidenceRecord> evidence
    ) {
        // The empty id makes safeBanId generate a fresh one.
        return banWithId("", targetUuid, targetName, actorUuid, actorName, reason, expiresAtMillis, scope, source, rating, evidence);
    }

    synchronized BanRecord banWithId(
            String requestedId,
            UUID targetUuid,
            String targetName,
            UUID actorUuid,
            String actorName,
            String reason,
            long expiresAtMillis,
            BanScope scope,
            String source,
            String rating,
            List<EvidenceRecord> evidence
    ) {
        // The username is checked before any state changes, so an invalid name leaves every
        // existing ban untouched.
        if (!ThunderBansNames.validUsername(targetName)) {
            throw new IllegalArgumentException("Invalid username.");
        }
        String banId = safeBanId(requestedId);
        // An id that is already stored returns that ban unchanged, so repeating a call with the
        // same requested id creates nothing new.
        BanRecord existingBan = bans.get(banId);
        if (existingBan != null) {
            return existingBan;
        }
        BanScope effectiveScope = scope == null ? BanScope.LOCAL : scope;
        long now = System.currentTimeMillis();
        // A GLOBAL ban deactivates every ban that appliesTo the target now. Any other scope
        // deactivates only bans of the same scope, so a new LOCAL ban leaves an existing GLOBAL
        // one active.
        for (BanRecord existing : matchingActiveBans(targetUuid, targetName)) {
            if (effectiveScope != BanScope.GLOBAL && existing.banScope() != effectiveScope) {
                continue;
            }
            bans.put(existing.id(), existing.withActive(false));
        }
        // Null UUIDs are stored as UUID(0, 0) and the reason is limited to 500 characters.
        // evidence must be non-null with no null elements, because List.copyOf throws
        // NullPointerException otherwise.
        BanRecord record = ensurePlayerAccessHash(new BanRecord(
                banId,
                targetUuid == null ? new UUID(0L, 0L) : targetUuid,
                targetName,
                actorUuid == null ? new UUID(0L, 0L) : actorUuid,
                actorName == null || actorName.isBlank() ? "unknown" : actorName,
                sanitizeText(reason, 500, "No reason provided."),
                BanRating.from(rating).key(),
                effectiveScope.key(),
                now,
                expiresAtMillis,
                true,
                source == null || source.isBlank() ? "local" : source,
                "",
                List.copyOf(evidence)
        ));
        bans.put(record.id(), record);
        changed();
        return record;
    }

    synchronized String newBanId() {
        return newId("ban");
    }

    synchronized Optional<BanRecord> revoke(String idOrName) {
        return revoke(idOrName, null);
    }

    /**
     * Takes the first active ban in map order whose id matches ignoring case or whose target name
     * matches by sameName; a null scope accepts any scope. Only that one ban is deactivated, so a
     * player with several active bans needs repeated calls.
     */
    synchronized Optional<BanRecord> revoke(String idOrName, BanScope scope) {
        Optional<BanRecord> target = bans.values().stream()
                .filter(BanRecord::active)
                .filter(record -> scope == null || record.banScope() == scope)
                .filter(record -> record.id().equalsIgnoreCase(idOrName) || ThunderBansNames.sameName(record.targetName(), idOrName))
                .findFirst();
        target.ifPresent(record -> {
            bans.put(record.id(), record.withActive(false));
            changed();
        });
        return target;
    }

    synchronized TicketRecord openTicket(String banId, String playerName, String type, String body) {
        if (!ThunderBansNames.validUsername(playerName)) {
            throw new IllegalArgumentException("Invalid username.");
        }
        // Any type other than ESCALATION, including null, becomes CONTEST.
        String cleanType = ticketType(type);
        long open = tickets.values().stream()
                .filter(ticket -> ThunderBansNames.sameName(ticket.playerName(), playerName))
                .filter(ticket -> ticket.status().equals("OPEN") || ticket.status().equals("MEDIATING"))
                .count();
        // Only tickets in OPEN or MEDIATING count. For example, with maxOpenTickets 3, a player
        // holding two OPEN and one MEDIATING ticket is refused.
        if (open >= plugin.settings().maxOpenTickets()) {
            throw new IllegalArgumentException("Too many open tickets for that player.");
        }
        long now = System.currentTimeMillis();
        TicketRecord ticket = new TicketRecord(
                newId("ticket"),
                sanitizeText(banId, 96, ""),
                playerName,
                cleanType,
                sanitizeText(body, 2000, "Ticket submitted."),
                "OPEN",
                "",
                now,
                now
        );
        tickets.put(ticket.id(), ticket);
        changed();
        return ticket;
    }

    /**
     * An unknown id returns empty, and ticketStatus turns an unrecognised status into DENIED.
     * Accepting a CONTEST ticket that names a ban also revokes that ban by id or name through the
     * reentrant lock, so changed runs twice.
     */
    synchronized Optional<TicketRecord> decideTicket(String ticketId, String status, String response) {
        TicketRecord existing = tickets.get(ticketId);
        if (existing == null) {
            return Optional.empty();
        }
        String cleanStatus = ticketStatus(status);
        TicketRecord updated = existing.withDecision(cleanStatus, sanitizeText(response, 2000, ""), System.currentTimeMillis());
        tickets.put(updated.id(), updated);
        changed();
        if (cleanStatus.equals("ACCEPTED") && existing.type().equals("CONTEST") && !existing.banId().isBlank()) {
            revoke(existing.banId());
        }
        return Optional.of(updated);
    }

    /**
     * Deactivates the first active GLOBAL ban matched by id or name and adds a LOCAL copy under a
     * fresh id. The copy keeps reason, rating, expiry and evidence, but its creation time is now,
     * so it gets its own access token and hash.
     */
    synchronized Optional<BanRecord> reduceGlobalToLocal(String idOrName) {
        Optional<BanRecord> target = bans.values().stream()
                .filter(BanRecord::active)
                .filter(record -> record.banScope() == BanScope.GLOBAL)
                .filter(record -> record.id().equalsIgnoreCase(idOrName) || ThunderBansNames.sameName(record.targetName(), idOrName))
                .findFirst();
        if (target.isEmpty()) {
            return Optional.empty();
        }
        BanRecord global = target.orElseThrow();
        bans.put(global.id(), global.withActive(false));
        BanRecord local = ensurePlayerAccessHash(new BanRecord(
                newId("ban"),
                global.targetUuid(),
                global.targetName(),
                global.actorUuid(),
                global.actorName(),
                global.reason(),
                global.rating(),
                BanScope.LOCAL.key(),
                System.currentTimeMillis(),
                global.expiresAtMillis(),
                true,
                "global-reduced-local",
                "",
                global.evidence()
        ));
        bans.put(local.id(), local);
        changed();
        return Optional.of(local);
    }

    synchronized Optional<BanRecord> addEvidence(String banId, EvidenceRecord evidence) {
        BanRecord existing = bans.get(banId);
        if (existing == null) {
            return Optional.empty();
        }
        // The record's evidence list is copied and extended, and the ban is replaced by a record
        // holding the new list.
        List<EvidenceRecord> records = new java.util.ArrayList<>(existing.evidence());
        records.add(evidence);
        BanRecord updated = existing.withEvidence(records);
        bans.put(updated.id(), updated);
        changed();
        return Optional.of(updated);
    }

    /**
     * Among records whose appliesTo holds at the current time, returns the one with the latest
     * createdMillis, or empty when none applies.
     */
    synchronized Optional<BanRecord> activeBan(UUID uuid, String name) {
        long now = System.currentTimeMillis();
        return bans.values().stream()
                .filter(record -> record.appliesTo(uuid, name, now))
                .max(java.util.Comparator.comparingLong(BanRecord::createdMillis));
    }

    synchronized List<BanRecord> bans() {
        // Returns an unmodifiable snapshot taken under the lock, so later changes to the map do
        // not show through.
        return List.copyOf(bans.values());
    }

    synchronized List<TicketRecord> tickets() {
        return List.copyOf(tickets.values());
    }

    synchronized int activeBanCount() {
        long now = System.currentTimeMillis();
        // Counts bans that are active and whose expired check is false at this moment.
        return (int) bans.values().stream().filter(BanRecord::active).filter(record -> !record.expired(now)).count();
    }

    synchronized int activeBanCount(BanScope scope) {
        long now = System.currentTimeMillis();
        return (int) bans.values().stream()
                .filter(BanRecord::active)
                .filter(record -> !record.expired(now))
                .filter(record -> record.banScope() == scope)
                .count();
    }

    synchronized Optional<BanRecord> banById(String banId) {
        return Optional.ofNullable(bans.get(banId));
    }

    /**
     * Computes HMAC-SHA256 with the server secret over id, target UUID, lowercased name and
     * creation millis joined by newlines. The 32-byte MAC is cut to 24 bytes, which URL-safe
     * Base64 without padding encodes as 32 characters, giving "tbp_" plus 32 characters. Changing
     * the secret changes every token.
     */
    String playerAccessToken(BanRecord ban) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            byte[] key = plugin.settings().web().serverSecret().getBytes(StandardCharsets.UTF_8);
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            String material = ban.id()
                    + "\n" + ban.targetUuid()
                    + "\n" + ban.targetName().toLowerCase(Locale.ROOT)
                    + "\n" + ban.createdMillis();
            byte[] digest = mac.doFinal(material.getBytes(StandardCharsets.UTF_8));
            return "tbp_" + Base64.getUrlEncoder().withoutPadding().encodeToString(Arrays.copyOf(digest, 24));
        } catch (GeneralSecurityException exception) {
            throw new IllegalStateException("Could not create ThunderBans player access token.", exception);
        }
    }

    /**
     * Returns the SHA-256 of the token as 64 lowercase hex characters, the form
     * ensurePlayerAccessHash accepts as valid.
     */
    String playerAccessHash(BanRecord ban) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(playerAccessToken(ban).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (GeneralSecurityException exception) {
            throw new IllegalStateException("Could not hash ThunderBans player access token.", exception);
        }
    }

    Collection<String> usernames() {
        // Reads through bans() so the copy is taken under the lock; exact duplicate names appear
        // once.
        return bans().stream().map(BanRecord::targetName).distinct().toList();
    }

    /**
     * Saves only when saveAfterCommand is set, and otherwise leaves it to a later save, such as
     * the one in onDisable. The snapshot push is requested on every change.
     */
    private void changed() {
        if (plugin.settings().saveAfterCommand()) {
            save();
        }
        plugin.webSync().pushSnapshotAsync();
    }

    /**
     * Nine random bytes encode to exactly 12 URL-safe Base64 characters, so "ban-" plus 12
     * characters always fits the safeBanId pattern.
     */
    private static String newId(String prefix) {
        byte[] bytes = new byte[9];
        RANDOM.nextBytes(bytes);
        return prefix + "-" + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String ticketType(String value) {
        String clean = value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
        return clean.equals("ESCALATION") ? "ESCALATION" : "CONTEST";
    }

    /**
     * Short and long forms map to the same status; anything else, including null or empty, becomes
     * DENIED.
     */
    private static String ticketStatus(String value) {
        String clean = value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
        return switch (clean) {
            case "ACCEPT", "ACCEPTED" -> "ACCEPTED";
            case "RESOLVE", "RESOLVED" -> "RESOLVED";
            case "MEDIATE", "MEDIATING" -> "MEDIATING";
            default -> "DENIED";
        };
    }

    private BanRecord ensurePlayerAccessHash(BanRecord ban) {
        // A stored hash is kept only if it is 64 lowercase hex characters; null or any other value
        // is recomputed from the current secret.
        if (ban.playerAccessHash() != null && ban.playerAccessHash().matches("^[a-f0-9]{64}$")) {
            return ban;
        }
        return ban.withPlayerAccessHash(playerAccessHash(ban));
    }

    /**
     * Null or blank gives a generated id. Otherwise the trimmed id must be 3 to 96 letters,
     * digits, underscores or hyphens: " ban-42 " becomes "ban-42", while "a/b" is rejected.
     */
    private static String safeBanId(String requestedId) {
        String clean = requestedId == null ? "" : requestedId.trim();
        if (clean.isBlank()) {
            return newId("ban");
        }
        if (!clean.matches("^[A-Za-z0-9_-]{3,96}$")) {
            throw new IllegalArgumentException("Invalid ban id.");
        }
        return clean;
    }

    private List<BanRecord> matchingActiveBans(UUID targetUuid, String targetName) {
        long now = System.currentTimeMillis();
        return bans.values().stream()
                .filter(record -> record.appliesTo(targetUuid, targetName, now))
                .toList();
    }

    /**
     * Line breaks become spaces, blank input takes the fallback, and the result is cut to
     * maxLength characters. For example, "  spam\nhack " gives "spam hack", and null gives the
     * fallback.
     */
    static String sanitizeText(String value, int maxLength, String fallback) {
        String clean = value == null ? "" : value.replace('\r', ' ').replace('\n', ' ').trim();
        String safe = clean.isBlank() ? fallback : clean;
        return safe.length() <= maxLength ? safe : safe.substring(0, maxLength);
    }
}
