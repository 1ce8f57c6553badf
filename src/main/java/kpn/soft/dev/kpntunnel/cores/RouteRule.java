/*
 * Pairs a CIDR block with an include or exclude decision. prefixLength copies the block's prefix,
 * and overlaps is true when either block contains the other.
 */
package kpn.soft.dev.kpntunnel.cores;

class RouteRule {
	final Subnet subnet;
	final boolean include;
	final int prefixLength;

	RouteRule(Subnet subnet, boolean include) {
		this.subnet = subnet;
		this.include = include;
		prefixLength = subnet.prefix;
	}

	String getAddress() {
		return subnet.toString();
	}

	boolean overlaps(RouteRule other) {
		return subnet.contains(other.subnet) || other.subnet.contains(subnet);
	}
}
