/*
 * Builds three ranked rules from JSON spec definitions, stores them through a list-backed holder
 * and prints the first rule that matches one address. Each JSON object names its kind in
 * "ipspectype", and IpDefinitionJson turns it into a spec. The repository keeps the rules in rank
 * order and passes every change to the holder.
 */
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONObject;

import unnamed.DefaultRuleRepository;
import unnamed.IpDefinition;
import unnamed.IpDefinitionJson;
import unnamed.RankedSpec;
import unnamed.SpecListHolder;

/** Reads spec definitions from JSON, keeps them as ranked rules and looks one address up. */
public class Example {

    /** The caller's rule type: a named RankedSpec whose key is a copy of itself. */
    static class Rule extends RankedSpec {
        final String name;

        Rule(String name, int ident, int rank, IpDefinition spec) {
            super(ident, rank, spec);
            this.name = name;
        }

        @Override
        public Object getKey() {
            // Returns a new Rule with the same name, ident, rank and spec, so the holder stores
            // separate objects.
            return new Rule(name, getIdent(), getRank(), getSpec());
        }

        @Override
        public String toString() {
            return name + " (" + super.toString() + ")";
        }
    }

    /** The caller's storage: here, a list in memory. */
    static class ListHolder implements SpecListHolder<Rule> {
        private final List<Rule> items = new ArrayList<>();

        @Override
        public Collection<Rule> getItems() {
            return items;
        }

        @Override
        public void setItems(Collection<Rule> rules) {
            items.clear();
            // Clearing the list first makes each write replace the whole stored set rather than
            // add to it. The cast holds because getKey returns a Rule.
            rules.forEach(rule -> items.add((Rule) rule.getKey()));
        }
    }

    public static void main(String[] args) throws Exception {
        IpDefinitionJson json = new IpDefinitionJson();
        DefaultRuleRepository<Rule> rules = new DefaultRuleRepository<>(new ListHolder());
        rules.addRule(new Rule("office", -1, 1, json.fromJson(new JSONObject(
                "{\"ipspectype\":\"NETWORK\",\"network\":\"192.168.10.0\",\"subnetmask\":\"255.255.255.0\"}"))));
        rules.addRule(new Rule("lab", -1, 2, json.fromJson(new JSONObject(
                "{\"ipspectype\":\"RANGE\",\"lower\":\"10.0.0.1\",\"upper\":\"10.0.0.99\"}"))));
        rules.addRule(new Rule("everyone else", -1, 3, json.fromJson(new JSONObject("{\"ipspectype\":\"DEFAULT\"}"))));

        System.out.println(rules.getFirstRuleForAddress(InetAddress.getByName("10.0.0.42")));
    }
}
