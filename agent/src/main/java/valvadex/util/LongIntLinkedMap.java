package valvadex.util;

public class LongIntLinkedMap {
	private final LinkedMap<Long, Integer> map;

	public LongIntLinkedMap(int initCapacity, float loadFactor) {
		map = new LinkedMap<Long, Integer>(initCapacity, loadFactor);
	}

	public synchronized LongIntLinkedMap setMax(int max) {
		map.max = max;
		return this;
	}
}
