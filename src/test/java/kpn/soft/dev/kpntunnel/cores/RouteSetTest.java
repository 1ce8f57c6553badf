/*
 * Checks RouteSet output as a list of "address/prefix" entries while rules are added one by one.
 */
package kpn.soft.dev.kpntunnel.cores;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RouteSetTest {
	static String routes(RouteSet set) {
		List<String> routes = new ArrayList<String>();
		for (RouteRule rule : set.getRules())
			routes.add(rule.getAddress() + "/" + rule.prefixLength);
		return routes.toString();
	}

	@Test
	public void mostSpecificRuleDecides() {
		RouteSet set = new RouteSet();
		set.add(new Subnet("0.0.0.0", 0), true);
		assertEquals("[0.0.0.0/0]", routes(set));
		set.add(new Subnet("128.0.0.0", 1), false);
		assertEquals("[0.0.0.0/1]", routes(set));
		set.add(new Subnet("64.0.0.0", 2), false);
		set.add(new Subnet("64.0.0.1", 32), true);
		assertEquals("[0.0.0.0/2, 64.0.0.1/32]", routes(set));
		set.add(new Subnet("64.0.0.1", 32), false);
		assertEquals("[0.0.0.0/2]", routes(set));
	}
}
