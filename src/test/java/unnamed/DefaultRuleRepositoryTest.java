/*
 * Tests DefaultRuleRepository against a list holder that counts its writes. Rules are added with
 * ident -1, and the tests check the ids and ranks the repository assigns. They also cover lookups
 * by address and by overlapping range, rank shifting, refused updates, preloaded ids and which
 * calls write to the holder.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class DefaultRuleRepositoryTest {

    /** The caller's rule type; getKey hands out a copy. */
    static class Rule extends RankedSpec {
        Rule(int ident, int rank, IpDefinition spec) {
            super(ident, rank, spec);
        }

        @Override
        public Object getKey() {
            return new Rule(getIdent(), getRank(), getSpec());
        }
    }

    /** The caller's storage: a list, counting the writes. */
    static class ListHolder implements SpecListHolder<Rule> {
        final List<Rule> items = new ArrayList<>();
        int writes;

        @Override
        public Collection<Rule> getItems() {
            return items;
        }

        @Override
        public void setItems(Collection<Rule> rules) {
            items.clear();
            // Stores the copies that getKey returns, not the objects passed in.
            rules.forEach(rule -> items.add((Rule) rule.getKey()));
            writes++;
        }
    }

    private final ListHolder holder = new ListHolder();
    /**
     * JUnit makes a new test instance for each test method, so every test starts with an empty
     * holder and a fresh repository.
     */
    private final DefaultRuleRepository<Rule> repository = new DefaultRuleRepository<>(holder);

    private static List<String> ranksAndIds(Collection<Rule> rules) {
        // Renders each rule as rank:ident, in the order the repository returns them, which the
        // expectations show is rising rank.
        return rules.stream().map(rule -> rule.getRank() + ":" + rule.getIdent()).collect(Collectors.toList());
    }

    private Rule add(int rank, IpDefinition spec) {
        return repository.addRule(new Rule(-1, rank, spec));
    }

    private static InetAddress ip(String address) throws Exception {
        return InetAddress.getByName(address);
    }

    @Test
    void keepsRankedRulesThroughTheHolder() throws Exception {
        Rule first = add(1, new HostSpec("10.0.0.1"));
        Rule second = add(2, new HostSpec("10.0.0.2"));
        Rule third = add(3, new HostSpec("10.0.0.3"));
        // Ident -1 is replaced by assigned ids, here 1, 2 and 3 in the order the rules were added.
        assertEquals(List.of("1:1", "2:2", "3:3"), ranksAndIds(repository.getRules()));

        repository.updateRule(new Rule(second.getIdent(), 2, new DefaultSpec()));
        assertEquals(new DefaultSpec(), repository.getRuleById(second.getIdent()).get().getSpec());
        // Swaps ranks: ident 1 moves to rank 3 and ident 3 to rank 1, so the listing reads 1:3,
        // 2:2, 3:1.
        repository.reorderRules(Map.of(first.getIdent(), 3, third.getIdent(), 1));
        assertEquals(List.of("1:3", "2:2", "3:1"), ranksAndIds(repository.getRules()));
        assertEquals(first.getIdent(), repository.removeRule(first.getIdent()).get().getIdent());

        // A second repository on the same holder sees the state the first one left: with rank 3
        // removed, 1:3 and 2:2 remain.
        assertEquals(List.of("1:3", "2:2"), ranksAndIds(new DefaultRuleRepository<>(holder).getRules()));
    }

    @Test
    void looksUpRulesByAddressAndRange() throws Exception {
        assertTrue(repository.getRulesForAddress(ip("10.0.0.5")).isEmpty());
        assertNull(repository.getFirstRuleForAddress(ip("10.0.0.5")));
        Rule host = add(1, new HostSpec("10.0.0.5"));
        Rule range = add(2, new IpRangeSpec("10.0.0.1", "10.0.0.9"));
        Rule fallback = add(3, new DefaultSpec());

        assertEquals(host, repository.getFirstRuleForAddress(ip("10.0.0.5")));
        assertEquals(fallback, repository.getFirstRuleForAddress(ip("10.0.0.50")));
        assertEquals(List.of(host, range, fallback), repository.getRulesForAddress(ip("10.0.0.5")));
        assertEquals(List.of(fallback), repository.getRulesForAddress(ip("10.0.0.50")));

        IpRangeSpec probe = new IpRangeSpec("10.0.0.4", "10.0.0.6");
        assertEquals(List.of(fallback, range), repository.findRules(probe, host.getIdent()));
        assertEquals(List.of(fallback, range, host), repository.findRules(probe, -1));
        assertEquals(List.of(fallback), repository.findRules(new IpRangeSpec("10.0.1.0", "10.0.1.9"), -1));
    }

    @Test
    void ranksShiftUpOnAddAndDownOnRemove() throws Exception {
        Rule a = add(1, new HostSpec("10.0.0.1"));
        Rule b = add(1, new HostSpec("10.0.0.2"));
        Rule c = add(2, new HostSpec("10.0.0.3"));
        // Adding at a taken rank pushes that rule and the ones after it down one place: b at 1
        // moves a to 2, then c at 2 moves a to 3.
        assertEquals(List.of("1:" + b.getIdent(), "2:" + c.getIdent(), "3:" + a.getIdent()),
                ranksAndIds(repository.getRules()));

        repository.removeRule(b.getIdent());
        assertEquals(List.of("1:" + c.getIdent(), "2:" + a.getIdent()), ranksAndIds(repository.getRules()));
    }

    @Test
    void updateMayNotChangeTheRankOrNameAnUnknownId() throws Exception {
        Rule rule = add(1, new HostSpec("10.0.0.1"));
        add(2, new HostSpec("10.0.0.2"));

        // The same ident with rank 2 instead of 1 is refused, as is ident 99, which was never
        // assigned. The check that follows shows the stored spec is still the HostSpec.
        assertThrows(IllegalArgumentException.class,
                () -> repository.updateRule(new Rule(rule.getIdent(), 2, new DefaultSpec())));
        assertThrows(IllegalArgumentException.class, () -> repository.updateRule(new Rule(99, 1, new DefaultSpec())));
        assertEquals(new HostSpec("10.0.0.1"), repository.getRuleById(rule.getIdent()).get().getSpec());
    }

    @Test
    void idsStayUniqueAfterAReload() throws Exception {
        // Rules with ids 5 and 7 go straight into the holder after the repository was built, so
        // the three added rules must get ids that avoid them.
        holder.items.add(new Rule(5, 1, new HostSpec("10.0.0.5")));
        holder.items.add(new Rule(7, 2, new HostSpec("10.0.0.7")));

        for (int i = 0; i < 3; i++) {
            add(1, new DefaultSpec());
        }

        assertEquals(5, repository.getRules().stream().map(Rule::getIdent).distinct().count());
        assertEquals(new HostSpec("10.0.0.5"), repository.removeRule(5).get().getSpec());
        assertEquals(new HostSpec("10.0.0.7"), repository.getRuleById(7).get().getSpec());
    }

    @Test
    void holderGetsEachChangeButNotARemoveOfAnUnknownId() throws Exception {
        Rule rule = add(1, new HostSpec("10.0.0.1"));
        repository.updateRule(new Rule(rule.getIdent(), 1, new DefaultSpec()));
        repository.reorderRules(Map.of(rule.getIdent(), 1));
        // Add, update and reorder each write to the holder once, even a reorder that changes no
        // rank.
        assertEquals(3, holder.writes);

        // Removing an unknown id gives an empty Optional and causes no write.
        assertTrue(repository.removeRule(99).isEmpty());
        assertEquals(3, holder.writes);
        repository.removeRule(rule.getIdent());
        assertEquals(4, holder.writes);
        assertTrue(holder.items.isEmpty());
    }
}
