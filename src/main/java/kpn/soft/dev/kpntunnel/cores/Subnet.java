/*
 * Holds the network address as an unsigned 32-bit value in a long, masked so that the host bits
 * are always zero.
 */
package kpn.soft.dev.kpntunnel.cores;

// An IPv4 CIDR block
class Subnet {
	final long address;
	final int prefix;

	Subnet(long address, int prefix) {
		this.prefix = prefix;
		this.address = address & 0xFFFFFFFFL << (32 - prefix) & 0xFFFFFFFFL;
	}

	Subnet(String address, int prefix) {
		this(parse(address), prefix);
	}

	private static long parse(String address) {
		long value = 0;
		for (String part : address.split("\\."))
			value = value << 8 | Integer.parseInt(part);
		return value;
	}

	boolean contains(Subnet other) {
		return other.prefix >= prefix && new Subnet(other.address, prefix).address == address;
	}

	@Override
	public String toString() {
		return (address >> 24) + "." + (address >> 16 & 255) + "." + (address >> 8 & 255) + "." + (address & 255);
	}
}
