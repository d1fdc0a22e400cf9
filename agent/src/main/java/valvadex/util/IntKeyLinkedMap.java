package valvadex.util;

public class IntKeyLinkedMap<V> {
	private final LinkedMap<Integer, V> map = new LinkedMap<Integer, V>();

	public IntKeyLinkedMap<V> setMax(int max) {
		map.max = max;
		return this;
	}

	public synchronized V get(int key) {
		return map.get(key);
	}

	public synchronized V put(int key, V value) {
		return map.put(key, value);
	}
}
