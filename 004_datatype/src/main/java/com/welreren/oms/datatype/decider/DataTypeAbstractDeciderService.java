package com.welreren.oms.datatype.decider;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Shared selection logic for recognizer results and parser entries; subclasses supply origin
 * preference, type lookup and exception type.
 */
abstract class DataTypeAbstractDeciderService<T, E extends Exception> {

    /**
     * Decide which {@link T} is the correct one of a list of their occurrences.
     * Only one matching result is allowed as result.
     * Prefer items with a preferred origin.
     *
     * @param aResultList the list of {@link T}s, must not be <code>null</code>
     * @return the matching {@link T}, never <code>null</code>.
     * @throws E in case of not exact one result
     */
    @NotNull
    public T decide(@NotNull final List<T> aResultList) throws E {
        // Each step narrows only if something would survive its match test, so a filter never
        // empties a non-empty list by itself.
        List<T> resultList = filter(aResultList, this::hasPreferredOrigin);
        // If any item is XTF or SAPXFP, plain XML items are dropped in favour of them.
        resultList = filter(resultList, (r) -> {
            String t = typeOf(r);
            return "XTF".equals(t) || "SAPXFP".equals(t);
        }, (r) -> !"XML".equals(typeOf(r)));
        // UNKNOWN is dropped only when something else remains, so it serves as a fallback.
        resultList = filter(resultList, (r) -> !"UNKNOWN".equals(typeOf(r)));
        // TEXT is dropped only when some item is neither UNKNOWN nor TEXT, e.g. [TEXT, PDF] keeps
        // PDF alone.
        resultList = filter(resultList, (r) -> {
            String t = typeOf(r);
            return !"UNKNOWN".equals(t) && !"TEXT".equals(t);
        }, (r) -> !"TEXT".equals(typeOf(r)));

        // Empty input reaches here unchanged and gives "no result found"; two survivors, e.g. two
        // preferred PDF items, fail as well.
        int count = resultList.size();
        if (count != 1) {
            throw createException(count == 0 ? "no result found" : String.format(
                    "only one result allowed - found %d results", count));
        }
        return resultList.get(0);
    }

    protected abstract boolean hasPreferredOrigin(@NotNull final T aItem);

    @NotNull
    protected abstract String typeOf(@NotNull final T aItem);

    @NotNull
    protected abstract E createException(@NotNull final String aMessage);

    @NotNull
    private static <T> List<T> filter(@NotNull final List<T> aResultList, @NotNull final Predicate<T> aPredicate) {
        return filter(aResultList, aPredicate, aPredicate);
    }

    /**
     * Applies <code>aFilterPredicate</code> only if any item matches <code>aMatchPredicate</code>,
     * otherwise returns a copy of the list unchanged.
     */
    @NotNull
    private static <T> List<T> filter(@NotNull final List<T> aResultList, @NotNull final Predicate<T> aMatchPredicate,
                                      @NotNull final Predicate<T> aFilterPredicate) {
        // The copy means the caller's list is never returned or modified.
        final List<T> result = new ArrayList<>(aResultList);

        return result.stream().anyMatch(aMatchPredicate) ? result.stream().filter(aFilterPredicate)
                .collect(Collectors.toList()) : result;
    }

}
