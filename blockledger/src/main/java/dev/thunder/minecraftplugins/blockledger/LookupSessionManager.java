/*
 * Keeps lookup and inspect results in a concurrent map under short random ids, so a later page
 * request can reuse them. create stores an immutable copy of the rows and first prunes every
 * expired session, session returns a live one or evicts it, and clear drops them all.
 */
package dev.thunder.minecraftplugins.blockledger;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps lookup and inspector results for the clickable page links, for ten minutes.
 */
public final class LookupSessionManager {
    /**
     * 10 × 60 × 1000 = 600,000 ms.
     */
    private static final long LIFETIME_MILLIS = 10L * 60L * 1000L;

    private final Map<String, LookupSession> sessions = new ConcurrentHashMap<>();

    public String create(UUID owner, LookupContext context, List<LedgerEntry> entries, QueryParameters parameters) {
        long now = System.currentTimeMillis();
        // Expired sessions are pruned only here and when their own id is looked up, so they stay
        // in the map until one of those runs.
        sessions.values().removeIf(session -> session.expiresMillis() < now);
        String id = UUID.randomUUID().toString().substring(0, 8);
        // List.copyOf keeps later changes to the caller's list out of the stored page; expiry is
        // the creation time plus 600,000 ms.
        sessions.put(id, new LookupSession(owner, context, List.copyOf(entries), parameters, now + LIFETIME_MILLIS));
        return id;
    }

    /**
     * Null when the id is unknown or its results have expired.
     */
    public LookupSession session(String id) {
        LookupSession session = sessions.get(id);
        // The check is strict less-than, so a session is still returned at exactly its expiry
        // millisecond; removing an unknown id does nothing.
        if (session == null || session.expiresMillis() < System.currentTimeMillis()) {
            sessions.remove(id);
            return null;
        }
        return session;
    }

    public void clear() {
        sessions.clear();
    }

    public enum LookupContext {
        LOOKUP,
        INSPECT
    }

    public record LookupSession(UUID owner, LookupContext context, List<LedgerEntry> entries, QueryParameters parameters,
            long expiresMillis) {
    }
}
