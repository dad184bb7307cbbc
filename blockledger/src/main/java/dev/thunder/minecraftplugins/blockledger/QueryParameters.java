/*
 * Immutable set of filters for lookups, rollbacks and purges. The compact constructor turns every
 * string set into an unmodifiable lower-cased copy and the action set into an unmodifiable copy,
 * so each with* method, which builds a new record, keeps that form. The ten-argument constructor
 * fills the remaining filters with empty sets and no rolled-back filter.
 */
package dev.thunder.minecraftplugins.blockledger;

import java.util.Collection;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * One lookup, rollback or purge query. The compact constructor copies the sets and lower-cases
 * every string set; the storage compares lower(column) with these values as bound.
 */
public record QueryParameters(
        Set<String> users,
        long sinceMillis,
        long untilMillis,
        RadiusFilter radius,
        Set<ActionType> actions,
        Set<String> include,
        Set<String> exclude,
        Set<String> hashtags,
        int page,
        int linesPerPage,
        Set<String> materials,
        Set<String> entities,
        Set<String> items,
        Set<String> causes,
        Set<String> sourcePlugins,
        Set<String> caseIds,
        Set<String> batchIds,
        Set<String> sessionIds,
        Set<String> beforeStates,
        Set<String> afterStates,
        Optional<Boolean> rolledBackFilter) {

    /**
     * A null set or a null element in a string set throws here, because lower streams the values
     * and calls toLowerCase on each, and Set.copyOf rejects nulls. Names that differ only in case
     * collapse into one, so {"Bob", "bob"} becomes {"bob"}.
     */
    public QueryParameters {
        users = lower(users);
        // Actions are enum values, so they are only copied and not normalised.
        actions = Set.copyOf(actions);
        include = lower(include);
        exclude = lower(exclude);
        hashtags = lower(hashtags);
        materials = lower(materials);
        entities = lower(entities);
        items = lower(items);
        causes = lower(causes);
        sourcePlugins = lower(sourcePlugins);
        caseIds = lower(caseIds);
        batchIds = lower(batchIds);
        sessionIds = lower(sessionIds);
        beforeStates = lower(beforeStates);
        afterStates = lower(afterStates);
    }

    /**
     * The first ten components; the other filters are left empty.
     */
    public QueryParameters(Set<String> users, long sinceMillis, long untilMillis, RadiusFilter radius,
            Set<ActionType> actions, Set<String> include, Set<String> exclude, Set<String> hashtags, int page,
            int linesPerPage) {
        // The ten trailing sets are Set.of() and rolledBackFilter is Optional.empty(); they still
        // pass through the compact constructor.
        this(users, sinceMillis, untilMillis, radius, actions, include, exclude, hashtags, page, linesPerPage,
                Set.of(), Set.of(), Set.of(), Set.of(), Set.of(), Set.of(), Set.of(), Set.of(), Set.of(), Set.of(),
                Optional.empty());
    }

    public boolean hasHashtag(String hashtag) {
        // The argument is lower-cased the same way as the stored set, so "#Preview" and "#preview"
        // both match.
        return hashtags.contains(hashtag.toLowerCase(Locale.ROOT));
    }

    public QueryParameters withPage(int newPage) {
        // Every component except page is carried over. Lower-casing the already lower-cased sets
        // again leaves them unchanged.
        return new QueryParameters(users, sinceMillis, untilMillis, radius, actions, include, exclude, hashtags,
                newPage, linesPerPage, materials, entities, items, causes, sourcePlugins, caseIds, batchIds,
                sessionIds, beforeStates, afterStates, rolledBackFilter);
    }

    public QueryParameters withRadius(RadiusFilter newRadius) {
        return new QueryParameters(users, sinceMillis, untilMillis, newRadius, actions, include, exclude, hashtags,
                page, linesPerPage, materials, entities, items, causes, sourcePlugins, caseIds, batchIds,
                sessionIds, beforeStates, afterStates, rolledBackFilter);
    }

    /**
     * Replaces any case id filter with this single id, which the constructor lower-cases. A null
     * id throws from Set.of.
     */
    public QueryParameters withCaseId(String caseId) {
        return new QueryParameters(users, sinceMillis, untilMillis, radius, actions, include, exclude, hashtags,
                page, linesPerPage, materials, entities, items, causes, sourcePlugins, Set.of(caseId), batchIds,
                sessionIds, beforeStates, afterStates, rolledBackFilter);
    }

    private static Set<String> lower(Collection<String> values) {
        // The root locale keeps the result the same whatever the server's default locale is; under
        // a Turkish locale, for example, "I" would otherwise lower-case to a dotless i.
        return values.stream().map(value -> value.toLowerCase(Locale.ROOT)).collect(Collectors.toUnmodifiableSet());
    }
}
