/*
 * Turns ordered include and exclude rules into a list of included CIDR blocks by splitting the
 * address space recursively, lowest addresses first.
 */
package kpn.soft.dev.kpntunnel.cores;

import java.util.ArrayList;
import java.util.List;

// Included and excluded blocks; the most specific rule decides each address
class RouteSet {
	private final List<RouteRule> rules = new ArrayList<RouteRule>();

	void add(Subnet subnet, boolean include) {
		rules.add(new RouteRule(subnet, include));
	}

	// The included addresses as CIDR blocks
	List<RouteRule> getRules() {
		List<RouteRule> routes = new ArrayList<RouteRule>();
		collect(new Subnet(0, 0), routes);
		return routes;
	}

	private void collect(Subnet block, List<RouteRule> routes) {
		RouteRule decider = null;
		for (RouteRule rule : rules) {
			if (rule.prefixLength > block.prefix && block.contains(rule.subnet)) {
				collect(new Subnet(block.address, block.prefix + 1), routes);
				collect(new Subnet(block.address | 1L << (31 - block.prefix), block.prefix + 1), routes);
				return;
			}
			// The longest covering prefix wins, and on equal prefixes >= lets the later-added rule
			// win. A block that no rule covers is left out.
			if (rule.subnet.contains(block) && (decider == null || rule.prefixLength >= decider.prefixLength))
				decider = rule;
		}
		if (decider != null && decider.include)
			routes.add(new RouteRule(block, true));
	}
}
