package valvadex.util;

import java.util.concurrent.ThreadLocalRandom;

public class KeyGen {
	public static long next() {
		return ThreadLocalRandom.current().nextLong();
	}
}
