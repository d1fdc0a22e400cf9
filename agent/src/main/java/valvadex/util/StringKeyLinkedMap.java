package valvadex.util;

import java.util.ArrayList;
import java.util.Collection;

public class StringKeyLinkedMap<V> {
	private final LinkedMap<String, V> map = new LinkedMap<String, V>();

	public StringKeyLinkedMap<V> setMax(int max) {
		map.max = max;
		return this;
	}

	public synchronized V get(String key) {
		return map.get(key);
	}

	public synchronized V put(String key, V value) {
		return map.put(key, value);
	}

	public synchronized V intern(String key) {
		V v = map.get(key);
		if (v == null) {
			v = create(key);
			map.put(key, v);
		}
		return v;
	}

	protected V create(String key) {
		return null;
	}

	public synchronized Collection<V> values() {
		return new ArrayList<V>(map.values());
	}
}
