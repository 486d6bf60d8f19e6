package unnamed;

import java.net.InetAddress;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Store of rules identified by an integer id and positioned by rank. Lookups by address walk the
 * rules in descending order, so the first rule in getRulesForAddress is the one
 * getFirstRuleForAddress returns.
 */
public interface RuleRepository<T extends RankedSpec> {

	/** Add a rule. The location is dictated by {@link RankedSpec#getRank()}. */
	T addRule(T rule);

	/**
	 * Find the rules whose spec matches the given address, in descending order.
	 */
	List<T> getRulesForAddress(InetAddress address);

	/**
	 * Find rules whose rule spec matches the given range, excluding the given rule ID.
	 * Useful to find rules that possibly conflict with the given range.
	 *
	 * @param range the range
	 * @param id rule ID to exclude from results, or -1 to exclude none
	 * @return a list of rules
	 */
	List<T> findRules(IpRangeSpec range, int id);

	/**
	 * Find the first rule whose spec matches the given address, searching the rules
	 * in descending order.
	 */
	T getFirstRuleForAddress(InetAddress address);

	/**
	 * Get the full list of rules in descending order.
	 *
	 * @return a list of rules in descending order
	 */
	Collection<T> getRules();

	/**
	 * Find a rule by its ID.
	 */
	Optional<T> getRuleById(int id);

	/**
	 * Remove a rule based on its ID.
	 */
	Optional<T> removeRule(int id);

	/**
	 * Set new ranks for rules, given as a map from rule ID to rank.
	 */
	void reorderRules(Map<Integer, Integer> ranking);

	/**
	 * Replace an existing rule with the same ID. The rule's rank cannot change.
	 */
	T updateRule(T rule);

}
