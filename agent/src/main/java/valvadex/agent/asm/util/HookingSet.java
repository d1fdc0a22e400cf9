/*
 * Turns a comma list of dotted class names into internal names; for example, " a.B, ,c.D" gives
 * {a/B, c/D}, and null gives an empty set.
 */
package valvadex.agent.asm.util;

import java.util.HashSet;

public class HookingSet {
	public static HashSet<String> getHookingClassSet(String commaList) {
		HashSet<String> set = new HashSet<String>();
		if (commaList == null)
			return set;
		for (String s : commaList.split(",")) {
			s = s.trim();
			if (s.length() > 0)
				set.add(s.replace('.', '/'));
		}
		return set;
	}
}
