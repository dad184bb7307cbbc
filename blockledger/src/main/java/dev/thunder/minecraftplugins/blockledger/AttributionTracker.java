/*
 * Keeps short-lived memory of which player or environmental cause produced activity at blocks and
 * entities, so that later effects such as fluid flow, fire spread or chained explosions can be
 * credited to that cause. Each remember method stamps an Attribution with the caller's time,
 * purges expired entries from every map, stores the new entry, then trims to a size cap. Lookups
 * return an entry only while it is within its time-to-live. The propagation methods read a
 * source's attribution, derive the next link of its chain, and store that link under the target,
 * so a spread from the target continues the same chain.
 */
package dev.thunder.minecraftplugins.blockledger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

final class AttributionTracker {
    /**
     * LinkedHashMap keeps insertion order, which trim relies on to evict the oldest keys first.
     * Putting an existing key again replaces the value but keeps its original position.
     */
    private final Map<BlockRef, Attribution> blockSources = new LinkedHashMap<>();
    private final Map<BlockRef, Attribution> fluidSources = new LinkedHashMap<>();
    private final Map<BlockRef, Attribution> fireSources = new LinkedHashMap<>();
    private final Map<BlockRef, Attribution> dispenserSources = new LinkedHashMap<>();
    private final Map<UUID, Attribution> entitySources = new LinkedHashMap<>();
    private final Map<UUID, Attribution> projectileSources = new LinkedHashMap<>();
    /**
     * Entity damage entries share the projectile time-to-live rather than the general one.
     */
    private final Map<UUID, Attribution> damageSources = new LinkedHashMap<>();
    /**
     * Appended in time order, so index 0 is always the oldest explosion; rememberExplosion relies
     * on this when it drops from the head.
     */
    private final List<ExplosionRecord> recentExplosions = new ArrayList<>();

    /**
     * Every remember method re-stamps the attribution with now, so its age counts from when it was
     * stored, not from when it was created.
     */
    void rememberBlock(final BlockRef block, final Attribution attribution, final Settings settings, final long now) {
        remember(blockSources, block, attribution.withTimestamp(now), settings, now);
    }

    void rememberFluid(final BlockRef block, final Attribution attribution, final Settings settings, final long now) {
        remember(fluidSources, block, attribution.withTimestamp(now), settings, now);
    }

    void rememberFire(final BlockRef block, final Attribution attribution, final Settings settings, final long now) {
        remember(fireSources, block, attribution.withTimestamp(now), settings, now);
    }

    void rememberDispenser(final BlockRef block, final Attribution attribution, final Settings settings, final long now) {
        remember(dispenserSources, block, attribution.withTimestamp(now), settings, now);
    }

    void rememberEntity(final UUID entityId, final Attribution attribution, final Settings settings, final long now) {
        remember(entitySources, entityId, attribution.withTimestamp(now), settings, now);
    }

    void rememberProjectile(final UUID projectileId, final Attribution attribution, final Settings settings, final long now) {
        remember(projectileSources, projectileId, attribution.withTimestamp(now), settings, now);
    }

    void rememberDamage(final UUID entityId, final Attribution attribution, final Settings settings, final long now) {
        remember(damageSources, entityId, attribution.withTimestamp(now), settings, now);
    }

    void rememberExplosion(
            final BlockRef location,
            final Attribution attribution,
            final Settings settings,
            final long now) {
        // Cleanup runs first, so explosions older than the chain window are gone before the size
        // cap is applied.
        cleanup(settings, now);
        recentExplosions.add(new ExplosionRecord(location, attribution.withTimestamp(now), now));
        // When the list exceeds the cap, the oldest explosions are dropped from the front. For
        // example, with a cap of 3 and four live records, the first one is removed.
        while (recentExplosions.size() > settings.maxTrackedCauses()) {
            recentExplosions.remove(0);
        }
    }

    /**
     * Reading an expired entry also deletes it, so lookups can shrink the maps as well as return
     * results.
     */
    Optional<Attribution> block(final BlockRef block, final Settings settings, final long now) {
        return recent(blockSources, block, settings.ttlMillis(), now);
    }

    Optional<Attribution> fluid(final BlockRef block, final Settings settings, final long now) {
        return recent(fluidSources, block, settings.ttlMillis(), now);
    }

    Optional<Attribution> fire(final BlockRef block, final Settings settings, final long now) {
        return recent(fireSources, block, settings.ttlMillis(), now);
    }

    Optional<Attribution> dispenser(final BlockRef block, final Settings settings, final long now) {
        return recent(dispenserSources, block, settings.ttlMillis(), now);
    }

    Optional<Attribution> entity(final UUID entityId, final Settings settings, final long now) {
        return recent(entitySources, entityId, settings.ttlMillis(), now);
    }

    Optional<Attribution> projectile(final UUID projectileId, final Settings settings, final long now) {
        // Projectile and damage lookups are measured against projectileTtlMillis, not ttlMillis.
        return recent(projectileSources, projectileId, settings.projectileTtlMillis(), now);
    }

    Optional<Attribution> damage(final UUID entityId, final Settings settings, final long now) {
        return recent(damageSources, entityId, settings.projectileTtlMillis(), now);
    }

    /**
     * Scans every stored block attribution and returns the closest one in the same world within
     * radius blocks that is still inside ttlMillis.
     */
    Optional<Attribution> nearestRecentBlock(
            final BlockRef origin,
            final int radius,
            final Settings settings,
            final long now) {
        cleanup(settings, now);
        Attribution best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (final Map.Entry<BlockRef, Attribution> entry : blockSources.entrySet()) {
            final int distance = origin.distanceSquared(entry.getKey());
            // Squared distances are compared, so the square root is never needed. With radius 4
            // the limit is 16, so an offset of (3, 2, 0) gives 9 + 4 + 0 = 13 and qualifies. The
            // strict < keeps the earliest-inserted entry on ties, and an entry in another world
            // reports Integer.MAX_VALUE, which can never be below bestDistance.
            if (distance <= radius * radius && distance < bestDistance
                    && now - entry.getValue().timestampMillis() <= settings.ttlMillis()) {
                best = entry.getValue();
                bestDistance = distance;
            }
        }
        return Optional.ofNullable(best);
    }

    /**
     * Works like nearestRecentBlock but over explosions, using the chain window and chain search
     * radius from Settings instead of a caller-supplied radius and the TTL.
     */
    Optional<Attribution> nearestExplosion(
            final BlockRef origin,
            final Settings settings,
            final long now) {
        cleanup(settings, now);
        Attribution best = null;
        int bestDistance = Integer.MAX_VALUE;
        final long window = settings.chainReactionMillis();
        final int radius = settings.chainSearchRadiusBlocks();
        for (final ExplosionRecord record : recentExplosions) {
            final int distance = origin.distanceSquared(record.location());
            if (distance <= radius * radius && distance < bestDistance
                    && now - record.timestampMillis() <= window) {
                best = record.attribution();
                bestDistance = distance;
            }
        }
        return Optional.ofNullable(best);
    }

    Attribution propagateFluid(
            final BlockRef source,
            final BlockRef target,
            final Settings settings,
            final long now) {
        // Credit is taken from the source's fluid entry first, then from its block entry. If
        // neither exists, it is attributed to an unknown environmental fluid.
        final Attribution attribution = fluid(source, settings, now)
                .or(() -> block(source, settings, now))
                .orElseGet(() -> Attribution.environment("fluid", "fluid_flow", "unknown"));
        // A cause of exactly "water" or "lava" is kept, and any other cause becomes "fluid"; for
        // example, a placed block whose cause is "player" flows on as "fluid".
        final Attribution propagated = attribution.propagate(
                attribution.causeType().equals("water")
                        ? "water"
                        : (attribution.causeType().equals("lava") ? "lava" : "fluid"),
                "fluid_flow",
                "fluid",
                source.asText(),
                settings.maxChainDepth(),
                now);
        // Storing the result under the target means the next flow step from that block finds this
        // link and extends the same chain.
        rememberFluid(target, propagated, settings, now);
        return propagated;
    }

    /**
     * Fire spread prefers the source's fire entry, then its fluid entry, then its block entry. The
     * propagated cause is always "fire", whatever the parent's cause was.
     */
    Attribution propagateFire(
            final BlockRef source,
            final BlockRef target,
            final Settings settings,
            final long now) {
        final Attribution attribution = fire(source, settings, now)
                .or(() -> fluid(source, settings, now))
                .or(() -> block(source, settings, now))
                .orElseGet(() -> Attribution.environment("fire", "fire_spread", "unknown"));
        final Attribution propagated = attribution.propagate("fire", "fire_spread", "fire", source.asText(), settings.maxChainDepth(), now);
        rememberFire(target, propagated, settings, now);
        return propagated;
    }

    Attribution chainFromExplosion(
            final BlockRef location,
            final String sourceType,
            final Settings settings,
            final long now) {
        // A qualifying nearby explosion makes this a "tnt"/"chain" link one level deeper in that
        // explosion's chain.
        return nearestExplosion(location, settings, now)
                .map(parent -> parent.propagate("tnt", "chain", sourceType, location.asText(), settings.maxChainDepth(), now))
                .orElseGet(() -> Attribution.environment("tnt", "unknown", sourceType)
                        .withSourceLocation(location.asText())
                        .withTimestamp(now));
    }

    /**
     * Expiry runs before trimming, so the size caps only ever evict entries that are still live.
     * Explosions are expired here, but their count is capped only in rememberExplosion.
     */
    void cleanup(final Settings settings, final long now) {
        removeExpired(blockSources, settings.ttlMillis(), now);
        removeExpired(fluidSources, settings.ttlMillis(), now);
        removeExpired(fireSources, settings.ttlMillis(), now);
        removeExpired(dispenserSources, settings.ttlMillis(), now);
        removeExpired(entitySources, settings.ttlMillis(), now);
        removeExpired(projectileSources, settings.projectileTtlMillis(), now);
        removeExpired(damageSources, settings.projectileTtlMillis(), now);
        recentExplosions.removeIf(record -> now - record.timestampMillis() > settings.chainReactionMillis());
        trim(blockSources, settings.maxTrackedCauses());
        trim(fluidSources, settings.maxTrackedCauses());
        trim(fireSources, settings.maxTrackedCauses());
        trim(dispenserSources, settings.maxTrackedCauses());
        trim(entitySources, settings.maxTrackedCauses());
        trim(projectileSources, settings.maxTrackedCauses());
        trim(damageSources, settings.maxTrackedCauses());
    }

    /**
     * The cleanup before the put means a write also purges stale entries from every other map. The
     * trim afterwards keeps target at or below the cap once the new key is added.
     */
    private <K> void remember(
            final Map<K, Attribution> target,
            final K key,
            final Attribution attribution,
            final Settings settings,
            final long now) {
        cleanup(settings, now);
        target.put(key, attribution);
        trim(target, settings.maxTrackedCauses());
    }

    /**
     * Returns the entry only if its age is at most ttlMillis, and removes it from the map when it
     * has expired.
     */
    private <K> Optional<Attribution> recent(
            final Map<K, Attribution> target,
            final K key,
            final long ttlMillis,
            final long now) {
        final Attribution attribution = target.get(key);
        if (attribution == null) {
            return Optional.empty();
        }
        // Only strictly older entries expire. With ttl 1000 and a stored time of 5000, a read at
        // 6000 still succeeds, and one at 6001 removes the entry.
        if (now - attribution.timestampMillis() > ttlMillis) {
            target.remove(key);
            return Optional.empty();
        }
        return Optional.of(attribution);
    }

    /**
     * Uses the same strict-greater test as recent, so the bulk purge and single lookups agree on
     * which entries have expired.
     */
    private <K> void removeExpired(final Map<K, Attribution> target, final long ttlMillis, final long now) {
        target.entrySet().removeIf(entry -> now - entry.getValue().timestampMillis() > ttlMillis);
    }

    // Evicts entries in insertion order until the map fits the limit.
    private <K> void trim(final Map<K, Attribution> target, final int maxEntries) {
        final Iterator<K> iterator = target.keySet().iterator();
        // Because Settings keeps maxEntries at 1 or more, trimming never empties a map completely.
        while (target.size() > maxEntries && iterator.hasNext()) {
            iterator.next();
            iterator.remove();
        }
    }

    /**
     * Limits for every lookup and cap. Times are in milliseconds and the radius is in blocks.
     */
    record Settings(
            long ttlMillis,
            long projectileTtlMillis,
            int maxTrackedCauses,
            long chainReactionMillis,
            int chainSearchRadiusBlocks,
            int maxChainDepth) {
        /**
         * The clamps keep every time-to-live, the cap and the radius at 1 or more, and the depth
         * at 0 or more. A configured ttl of 0, for example, becomes 1 ms, so entries are not
         * expired instantly.
         */
        Settings {
            ttlMillis = Math.max(1L, ttlMillis);
            projectileTtlMillis = Math.max(1L, projectileTtlMillis);
            maxTrackedCauses = Math.max(1, maxTrackedCauses);
            chainReactionMillis = Math.max(1L, chainReactionMillis);
            chainSearchRadiusBlocks = Math.max(1, chainSearchRadiusBlocks);
            maxChainDepth = Math.max(0, maxChainDepth);
        }
    }

    /**
     * Identifies a block position within a named world. The position is used as a map key through
     * the record's generated equals and hashCode.
     */
    record BlockRef(String worldName, int x, int y, int z) {
        int distanceSquared(final BlockRef other) {
            if (!worldName.equals(other.worldName)) {
                return Integer.MAX_VALUE;
            }
            // The differences are widened to long so that coordinates far apart cannot overflow
            // int while being squared and summed.
            final long dx = (long) x - other.x;
            final long dy = (long) y - other.y;
            final long dz = (long) z - other.z;
            final long distance = dx * dx + dy * dy + dz * dz;
            // Large results are capped at Integer.MAX_VALUE; for example, dx = 50000 gives
            // 2,500,000,000, which is capped. This is the same sentinel that is returned for a
            // different world, so both fail any radius test.
            return distance > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) distance;
        }

        String asText() {
            // The output is comma-separated, such as "world,10,64,-3", and so holds no ';' that
            // would break the metadata format that clean protects.
            return worldName + "," + x + "," + y + "," + z;
        }
    }

    /**
     * An immutable description of who or what is responsible, where it came from, and its place in
     * a propagation chain. Changes always produce a new instance through the with and propagate
     * methods.
     */
    record Attribution(
            UUID playerId,
            String playerName,
            String actorType,
            String causeType,
            String mechanism,
            String sourceType,
            String sourceId,
            String sourceLocation,
            String chainId,
            String parentChainId,
            int chainDepth,
            String confidence,
            long timestampMillis) {
        /**
         * Creates a chain root: a fresh chain id, depth 0 and no parent. Blank fields fall back to
         * defaults, such as "direct" for the mechanism and the confidence.
         */
        static Attribution player(
                final UUID playerId,
                final String playerName,
                final String causeType,
                final String mechanism,
                final String sourceType,
                final String confidence,
                final long now) {
            return new Attribution(
                    playerId,
                    playerName,
                    "player",
                    normalize(causeType, "player"),
                    normalize(mechanism, "direct"),
                    normalize(sourceType, "player"),
                    "",
                    "",
                    newChainId(now),
                    "",
                    0,
                    normalize(confidence, "direct"),
                    now);
        }

        /**
         * No player id and a name starting with '#', so hasPlayer is false. The chain id stays
         * blank until propagate generates one.
         */
        static Attribution environment(final String causeType, final String mechanism, final String sourceType) {
            return new Attribution(
                    null,
                    "#environment",
                    "system",
                    normalize(causeType, "environment"),
                    normalize(mechanism, "environment"),
                    normalize(sourceType, "environment"),
                    "",
                    "",
                    "",
                    "",
                    0,
                    "unknown",
                    System.currentTimeMillis());
        }

        // Names starting with '#' denote system actors rather than players.
        boolean hasPlayer() {
            // Requires both a non-null id and a usable name, so an entry with an id but a blank or
            // '#' name still counts as having no player.
            return playerId != null && playerName != null && !playerName.isBlank()
                    && !playerName.startsWith("#");
        }

        /**
         * A blank or null argument keeps the current cause, because normalize falls back to it.
         */
        Attribution withCause(final String newCauseType) {
            return new Attribution(playerId, playerName, actorType, normalize(newCauseType, causeType),
                    mechanism, sourceType, sourceId, sourceLocation, chainId, parentChainId,
                    chainDepth, confidence, timestampMillis);
        }

        Attribution withMechanism(final String newMechanism) {
            return new Attribution(playerId, playerName, actorType, causeType,
                    normalize(newMechanism, mechanism), sourceType, sourceId, sourceLocation,
                    chainId, parentChainId, chainDepth, confidence, timestampMillis);
        }

        Attribution withSource(
                final String newSourceType,
                final String newSourceId,
                final String newSourceLocation) {
            // The source type falls back to its current value, but the id and location are only
            // cleaned. Passing null for them therefore clears them to "" rather than keeping the
            // old values.
            return new Attribution(playerId, playerName, actorType, causeType, mechanism,
                    normalize(newSourceType, sourceType), clean(newSourceId), clean(newSourceLocation),
                    chainId, parentChainId, chainDepth, confidence, timestampMillis);
        }

        Attribution withSourceLocation(final String newSourceLocation) {
            return withSource(sourceType, sourceId, newSourceLocation);
        }

        /**
         * Copies every field and changes only the timestamp; the age checks in the tracker measure
         * against it.
         */
        Attribution withTimestamp(final long now) {
            return new Attribution(playerId, playerName, actorType, causeType, mechanism,
                    sourceType, sourceId, sourceLocation, chainId, parentChainId,
                    chainDepth, confidence, now);
        }

        /**
         * Derives the next link: a deeper depth, the same chain id (or a newly generated one), and
         * the given cause, mechanism, source type and location. The player, name and sourceId are
         * carried over.
         */
        Attribution propagate(
                final String newCauseType,
                final String newMechanism,
                final String newSourceType,
                final String newSourceLocation,
                final int maxChainDepth,
                final long now) {
            // Depth is capped at maxChainDepth. With max 3, a parent at depth 2 gives 3, and a
            // parent at depth 3 stays at 3; with max 0, every link stays at depth 0.
            final int nextDepth = Math.min(maxChainDepth, chainDepth + 1);
            final String existingChain = chainId == null || chainId.isBlank() ? newChainId(now) : chainId;
            return new Attribution(playerId, playerName, hasPlayer() ? "player" : actorType,
                    normalize(newCauseType, causeType), normalize(newMechanism, mechanism),
                    normalize(newSourceType, sourceType), sourceId, clean(newSourceLocation),
                    existingChain, parentChainId == null || parentChainId.isBlank() ? chainId : parentChainId,
                    nextDepth, hasPlayer() ? "propagated" : "unknown", now);
        }

        /**
         * Extends a cleaned base string with "key=value" pairs joined by "; ". Blank values are
         * skipped, the responsible player appears only when hasPlayer is true, and chain_depth
         * appears only when it is above 0.
         */
        String metadata(final String baseMetadata) {
            final StringBuilder builder = new StringBuilder(clean(baseMetadata));
            append(builder, "cause", causeType);
            append(builder, "mechanism", mechanism);
            append(builder, "confidence", confidence);
            if (hasPlayer()) {
                append(builder, "responsible", playerName);
            }
            append(builder, "source_type", sourceType);
            append(builder, "source_id", sourceId);
            append(builder, "source_location", sourceLocation);
            append(builder, "chain", chainId);
            if (chainDepth > 0) {
                append(builder, "chain_depth", Integer.toString(chainDepth));
            }
            append(builder, "parent_chain", parentChainId);
            return builder.toString();
        }

        /**
         * Unlike metadata, this starts empty and adds the actor type and the raw player id. The id
         * is written even for a '#' actor, while the name is written only when hasPlayer is true.
         */
        String structuredMetadata() {
            final StringBuilder builder = new StringBuilder();
            append(builder, "responsible_uuid", playerId == null ? "" : playerId.toString());
            append(builder, "responsible_name", hasPlayer() ? playerName : "");
            append(builder, "actor_type", actorType);
            append(builder, "cause", causeType);
            append(builder, "mechanism", mechanism);
            append(builder, "confidence", confidence);
            append(builder, "source_type", sourceType);
            append(builder, "source_id", sourceId);
            append(builder, "source_location", sourceLocation);
            append(builder, "chain", chainId);
            if (chainDepth > 0) {
                append(builder, "chain_depth", Integer.toString(chainDepth));
            }
            append(builder, "parent_chain", parentChainId);
            return builder.toString();
        }

        /**
         * The time in base 36 and the identity hash of a new Object in base 36, joined by '-'.
         * Both are printed unsigned, so neither part carries a minus sign.
         */
        private static String newChainId(final long now) {
            return Long.toUnsignedString(now, 36) + "-"
                    + Integer.toUnsignedString(System.identityHashCode(new Object()), 36);
        }

        private static void append(final StringBuilder builder, final String key, final String value) {
            final String cleaned = clean(value);
            if (cleaned.isBlank()) {
                return;
            }
            // The separator is added only between pairs, so the result never begins with "; ".
            if (!builder.isEmpty()) {
                builder.append("; ");
            }
            builder.append(key).append('=').append(cleaned);
        }

        private static String normalize(final String value, final String fallback) {
            final String cleaned = clean(value);
            // Non-blank values are lower-cased, but the fallback is returned as given.
            return cleaned.isBlank() ? fallback : cleaned.toLowerCase(Locale.ROOT);
        }

        // Strips characters that would break the "key=value; " metadata format.
        private static String clean(final String value) {
            if (value == null) {
                // Null becomes an empty string, so callers can test isBlank without a null check.
                return "";
            }
            return value.replace(';', ',').replace('\n', ' ').replace('\r', ' ').trim();
        }
    }

    /**
     * Keeps its own timestamp beside the attribution, and the chain window in cleanup and
     * nearestExplosion is measured against that field.
     */
    private record ExplosionRecord(BlockRef location, Attribution attribution, long timestampMillis) {
    }
}
