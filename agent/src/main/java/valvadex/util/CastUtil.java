package valvadex.util;

public class CastUtil {
	public static long clong(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}
}
