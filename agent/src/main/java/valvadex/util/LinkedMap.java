package valvadex.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 크기 제한이 있는 LinkedHashMap: max를 넘으면 가장 오래된 항목을 뺀다.
 */
class LinkedMap<K, V> extends LinkedHashMap<K, V> {
	int max = Integer.MAX_VALUE;

	LinkedMap() {
	}

	LinkedMap(int initCapacity, float loadFactor) {
		super(initCapacity, loadFactor);
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		return size() > max;
	}
}
