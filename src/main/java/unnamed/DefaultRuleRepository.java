/*
 * Keeps rank-ordered rules in a TreeSet that is filled once from the SpecListHolder on first use
 * and written back in full through setItems after each change. Every public method first calls
 * load if nothing is loaded yet. Queries then hold the read lock and changes hold the write lock.
 * Rule ids come from a counter seeded one past the highest stored id. Adding or removing a rule
 * shifts the ranks of the rules above it by one, to open or close its slot.
 */
package unnamed;

import java.math.BigInteger;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

/**
 * Repository that keeps rules in memory and persists them through a
 * {@link SpecListHolder}. All rules are held in a {@link TreeSet}; callers get copies.
 *
 * @param <T> the rule type
 */
public class DefaultRuleRepository<T extends RankedSpec> implements RuleRepository<T> {

    /**
     * Guards rules; a thread holding the write lock may also take the read lock, which addRule and
     * updateRule rely on when they finish by calling getRuleById.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final TreeSet<T> rules = new TreeSet<>();
    private final SpecListHolder<T> storage;
    /**
     * Volatile so the unlocked check in each method sees a finished load; load rechecks it under
     * the write lock, so storage is read only once even when threads race into it.
     */
    private volatile boolean loaded = false;
    private volatile int nextId = 0;

    /**
     * Create a new instance.
     *
     * @param storage the backing storage
     */
    public DefaultRuleRepository(SpecListHolder<T> storage) {
        this.storage = storage;
    }

    private void load() {
        lock.writeLock().lock();
        try {
            if (!loaded) {
                rules.addAll(storage.getItems());
                // Example: stored ids 3 and 7 give nextId 8, and an empty store gives 0 + 1 = 1.
                nextId = rules.stream().mapToInt(RankedSpec::getIdent).max().orElse(0) + 1;
                loaded = true;
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public Collection<T> getRules() {
        if (!loaded) {
            load();
        }
        lock.readLock().lock();
        try {
            // Highest element first by the set's ordering; each element is mapped through getKey
            // and collected into a new list.
            return rules.descendingSet().stream().map(rule -> (T) rule.getKey()).collect(Collectors.toList());
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public T addRule(T rule) {
        if (!loaded) {
            load();
        }
        lock.writeLock().lock();
        try {
            // The getKey result, not the caller's object, receives the new id and is what the set
            // stores.
            RankedSpec copy = (RankedSpec) rule.getKey();
            copy.setIdent(nextId++);
            // Opens a slot: every rule at or above the new rank moves up one, so adding at rank 2
            // over ranks 1, 2, 3 leaves 1, 3, 4, and the new rule takes 2.
            rules.stream()
                .filter(r -> r.getRank() >= rule.getRank())
                .forEach(r -> r.setRank(r.getRank() + 1));
            rules.add((T) copy);
            storage.setItems(rules);

            return getRuleById(copy.getIdent()).orElse(null);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void reorderRules(Map<Integer, Integer> ranks) {
        if (!loaded) {
            load();
        }
        lock.writeLock().lock();
        try {
            List<T> list = new ArrayList<>();
            list.addAll(rules);
            list.forEach(rule -> {
                // Rules whose id is absent from the map keep their rank.
                Integer rank = ranks.get(rule.getIdent());
                if (rank != null) {
                    rule.setRank(rank);
                }
            });
            // The set places elements when they are added, so clearing and re-adding lets any
            // rank-based ordering follow the new ranks.
            rules.clear();
            rules.addAll(list);
            storage.setItems(rules);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public Optional<T> removeRule(int id) {
        if (!loaded) {
            load();
        }
        lock.writeLock().lock();
        try {
            // An unknown id changes nothing, skips the storage write and returns an empty
            // Optional.
            Optional<T> optional = rules.stream().filter(rule -> rule.getIdent() == id).findAny();
            if (optional.isPresent()) {
                int rank = optional.get().getRank();
                rules.remove(optional.get());
                // Closes the gap: removing rank 2 from ranks 1 to 4 turns 3 and 4 into 2 and 3.
                rules.stream()
                    .filter(rule -> rule.getRank() > rank)
                    .forEach(rule -> rule.setRank(rule.getRank() - 1));
                storage.setItems(rules);
            }
            return optional;
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public T updateRule(T rule) {
        if (!loaded) {
            load();
        }
        lock.writeLock().lock();

        try {
            // The new rule must exactly replace an existing rule
            Optional<T> optional = rules.stream().filter(r -> r.getIdent() == rule.getIdent()).findAny();
            if (!optional.isPresent()) {
                throw new IllegalArgumentException(String.format(
                    "Existing rule id (%d) not found.",
                    rule.getIdent()));
            }

            // The new rule cannot change the rule's rank
            if (rule.getRank() != optional.get().getRank()) {
                throw new IllegalArgumentException(String.format(
                    "Update cannot change rule ranking from %d to %d.",
                    optional.get().getRank(),
                    rule.getRank())
                );
            }

            // The old element is removed before the getKey form of the new one is added, so the
            // set never holds two entries for this id.
            rules.remove(optional.get());
            rules.add((T) rule.getKey());
            storage.setItems(rules);

            return getRuleById(rule.getIdent()).orElse(null);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public T getFirstRuleForAddress(InetAddress address) {
        if (!loaded) {
            load();
        }
        lock.readLock().lock();
        try {
            BigInteger addressInt = IpAddressUtils.toBigInteger(address);
            // The first match in descending order wins; null, not an empty Optional, means no rule
            // matched.
            return rules.descendingSet().stream().filter(rule -> rule.getSpec().matches(addressInt))
                .map(rule -> (T) rule.getKey())
                .findFirst()
                .orElse(null);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public Optional<T> getRuleById(int id) {
        if (!loaded) {
            load();
        }
        lock.readLock().lock();
        try {
            return rules.stream().filter(rule -> rule.getIdent() == id)
                .map(rule -> (T) rule.getKey())
                .findAny();
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public List<T> getRulesForAddress(InetAddress address) {
        if (!loaded) {
            load();
        }
        // An empty set returns the shared immutable empty list before the address is converted or
        // the read lock is taken.
        if (rules.isEmpty()) {
            return Collections.EMPTY_LIST;
        }
        lock.readLock().lock();
        try {
            BigInteger addressInt = IpAddressUtils.toBigInteger(address);
            return rules.descendingSet().stream()
                .filter(rule -> rule.getSpec().matches(addressInt))
                .map(rule -> (T) rule.getKey())
                .collect(Collectors.toList());
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public List<T> findRules(IpRangeSpec range, int id) {
        if (!loaded) {
            load();
        }
        lock.readLock().lock();
        try {
            // Unlike the other address queries, this walks the set in ascending order; id -1 turns
            // off the exclusion, and any other id drops only that rule.
            return rules.stream()
                .filter(rule -> id == -1 || rule.getIdent() != id)
                .filter(rule -> IpAddressUtils.matchesRange(rule.getSpec(), range))
                .map(rule -> (T) rule.getKey())
                .collect(Collectors.toList());
        } finally {
            lock.readLock().unlock();
        }
    }

}
