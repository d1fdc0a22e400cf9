package valvadex.agent.asm;

import java.util.HashSet;
import java.util.Set;

/**
 * transformer가 살펴봐야 하는 클래스 이름('/' 구분) 모음.
 */
public class ReservedSet {
	private final Set<String> classes = new HashSet<String>();

	/**
	 * Names must use '/' separators to match transform's className.
	 */
	public void addClass(Set<String> set) {
		classes.addAll(set);
	}

	public boolean contains(String className) {
		return classes.contains(className);
	}
}
