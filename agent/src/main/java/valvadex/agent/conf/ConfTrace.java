/*
 * Trace settings, re-read on every config reload. Each collection is built fresh and then
 * assigned, so readers see either the old value or a complete new one, never a set being filled.
 */
package valvadex.agent.conf;

import java.util.HashSet;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;

public class ConfTrace {
	public static String trace_kafka_name_producer = "Kafka";
	public static boolean trace_webflux_http_body_enabled = false;
	public static boolean debug_http_body_enabled = false;
	public static int trace_http_body_max_size = 2048;
	public static KeySet trace_http_header_ignore_keys = new KeySet();
	public static String trace_sql_detached_suffix = "";
	public static boolean trace_sql_exception_enabled = true;
	public static HashSet<Integer> ignore_sql_error_code_set = new HashSet<Integer>();
	public static HashSet<Integer> ignore_sql_caller_error_code_set = new HashSet<Integer>();
	public static String[] ignore_sql_caller_class_prefixes = new String[0];
	public static boolean debug_sql_ignore_caller = false;
	public static int trace_error_sql_time_max = 30000;

	static {
		config();
		ConfObserver.add(ConfTrace.class.getName(), new Runnable() {
			public void run() {
				config();
			}
		});
	}

	static void config() {
		Configure conf = Configure.getInstance();
		trace_kafka_name_producer = conf.getValue("trace_kafka_name_producer", "Kafka");
		trace_webflux_http_body_enabled = conf.getBoolean("trace_webflux_http_body_enabled", false);
		debug_http_body_enabled = conf.getBoolean("debug_http_body_enabled", false);
		trace_http_body_max_size = conf.getInt("trace_http_body_max_size", 2048);
		KeySet keys = new KeySet();
		// Keys are lowercased here and in KeySet.hasKey, so matching ignores case; by default,
		// cookie and authorization are ignored.
		for (String k : list(conf.getValue("trace_http_header_ignore_keys", "cookie,authorization")))
			keys.add(k.toLowerCase());
		trace_http_header_ignore_keys = keys;
		trace_sql_detached_suffix = conf.getValue("trace_sql_detached_suffix", "");
		trace_sql_exception_enabled = conf.getBoolean("trace_sql_exception_enabled", true);
		ignore_sql_error_code_set = intSet(conf.getValue("ignore_sql_error_code_set", ""));
		ignore_sql_caller_error_code_set = intSet(conf.getValue("ignore_sql_caller_error_code_set", ""));
		ignore_sql_caller_class_prefixes = list(conf.getValue("ignore_sql_caller_class_prefixes", ""));
		debug_sql_ignore_caller = conf.getBoolean("debug_sql_ignore_caller", false);
		trace_error_sql_time_max = conf.getInt("trace_error_sql_time_max", 30000);
	}

	/**
	 * Moves trimmed non-blank items to the front of split's array, then copies that prefix; for
	 * example, " a, ,b" gives {a, b}, and an empty string gives an empty array.
	 */
	static String[] list(String commaList) {
		String[] items = commaList.split(",");
		int n = 0;
		for (String s : items) {
			if (s.trim().length() > 0)
				items[n++] = s.trim();
		}
		String[] out = new String[n];
		System.arraycopy(items, 0, out, 0, n);
		return out;
	}

	static HashSet<Integer> intSet(String commaList) {
		HashSet<Integer> set = new HashSet<Integer>();
		// Non-integer entries are dropped; for example, "1,x,3" gives {1, 3}.
		for (String s : list(commaList)) {
			try {
				set.add(Integer.parseInt(s));
			} catch (NumberFormatException e) {
			}
		}
		return set;
	}

	/** 대소문자 구분 없는 header key 모음 */
	public static class KeySet extends HashSet<String> {
		/**
		 * Returns false for null; matches only entries stored in lowercase, as config stores them.
		 */
		public boolean hasKey(String key) {
			return key != null && contains(key.toLowerCase());
		}
	}
}
