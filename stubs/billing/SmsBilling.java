package billing;

/**
 * STAND-IN for the SMS billing service that GameWorld.purchase asks, which cannot be had here. It
 * answers unpaid; only a test's own call to setPaid makes it answer paid.
 */
public final class SmsBilling {
	private static boolean paid;

	private SmsBilling() {
	}

	/** Asks for count of an item, by the code its message would carry. */
	public static boolean pay(int item, String code, int count) {
		return paid;
	}

	/** For tests only. */
	public static void setPaid(boolean answer) {
		paid = answer;
	}
}
