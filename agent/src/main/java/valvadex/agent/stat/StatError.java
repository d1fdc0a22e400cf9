package valvadex.agent.stat;

import valvadex.util.HashUtil;
import valvadex.util.IntKeyLinkedMap;

/**
 * 에러를 class + message 별로 센다.
 */
public class StatError {
	private static final StatError instance = new StatError();

	public static StatError getInstance() {
		return instance;
	}

	private final IntKeyLinkedMap<int[]> counts = new IntKeyLinkedMap<int[]>().setMax(1000);

	/** 에러 id (class + message 의 hash) 를 돌려준다. */
	public synchronized int addError(ErrorArg arg) {
		// exception must be non-null. The same class and message share one id and one counter.
		int id = HashUtil.hash(arg.exception.getClass().getName() + ": " + arg.message);
		int[] n = counts.get(id);
		if (n == null)
			counts.put(id, n = new int[1]);
		n[0]++;
		return id;
	}
}
