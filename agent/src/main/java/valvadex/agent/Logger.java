/*
 * Prints agent log lines to standard output, prefixed with a timestamp, [VALVADEX] and an id. The
 * interval overloads throttle each id through checkOk.
 */
package valvadex.agent;

import java.text.SimpleDateFormat;
import java.util.Date;

import valvadex.util.StringKeyLinkedMap;

public class Logger {
	// id 별 마지막 출력 시각
	private static StringKeyLinkedMap<Long> lastTime = new StringKeyLinkedMap<Long>().setMax(1000);

	public static void println(String id, String msg) {
		print(id, msg, null);
	}

	public static void println(String id, Throwable thr) {
		print(id, null, thr);
	}

	public static void println(String id, String msg, Throwable thr) {
		print(id, msg, thr);
	}

	public static void println(String id, int interval, String msg) {
		if (checkOk(id, interval))
			print(id, msg, null);
	}

	public static void println(String id, int interval, Throwable thr) {
		if (checkOk(id, interval))
			print(id, null, thr);
	}

	public static void println(String id, int interval, String msg, Throwable thr) {
		if (checkOk(id, interval))
			print(id, msg, thr);
	}

	/** 같은 id의 마지막 출력 이후 interval 초가 지났으면 true (지금 출력한 것으로 기록). */
	public static synchronized boolean checkOk(String id, int interval) {
		long now = System.currentTimeMillis();
		Long last = lastTime.get(id);
		// With interval 60, a call 30 s after the last print returns false and leaves the stored
		// time alone, so the window counts from the last actual print.
		if (last != null && now - last < interval * 1000L)
			return false;
		lastTime.put(id, now);
		return true;
	}

	private static void print(String id, String msg, Throwable thr) {
		StringBuilder sb = new StringBuilder();
		// A new SimpleDateFormat is created per call because that class is not thread-safe and
		// print runs unsynchronized.
		sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())).append(" [VALVADEX] ").append(id);
		if (msg != null)
			sb.append(' ').append(msg);
		if (thr != null)
			sb.append(' ').append(thr);
		System.out.println(sb);
		// The stack trace prints only when a message is also given; the message-less forms log
		// just the Throwable's toString.
		if (thr != null && msg != null)
			thr.printStackTrace(System.out);
	}
}
