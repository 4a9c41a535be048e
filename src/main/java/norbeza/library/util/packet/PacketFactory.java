/*
 * One shared factory holds a unique number and hands out new packet objects, whose constructors
 * are package-private.
 */
package norbeza.library.util.packet;

public class PacketFactory {

	static PacketFactory factory = new PacketFactory();
	long unique = 0;

	PacketFactory() {
	}

	public static PacketFactory getInstance() {
		return factory;
	}

	/**
	 * Always writes to the shared factory, whatever instance it is called on.
	 */
	public PacketFactory Unique(long unique_) {
		factory.unique = unique_;
		return factory;
	}

	public long Unique() {
		return unique;
	}

	public PacketRegisterAP GetPacketRegisterAP() {
		return new PacketRegisterAP();
	}
}
