/*
 * Multi-trace settings, read at class initialization and re-read by a ConfObserver hook whenever
 * Configure reloads the file.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;

public class ConfMTrace {
	public static boolean mtrace_enabled = false;
	public static boolean stat_mtrace_enabled = false;
	public static boolean mtid_mtrace_enabled = true;
	public static boolean mtrace_traceparent_enabled = true;
	public static int mtrace_rate = 100;
	public static boolean mtrace_alltx_enabled = false;
	public static String custom_trace_header_key = "";
	public static boolean _custom_trace_header_enabled = false;

	/**
	 * Header names carry the caller's process id and its mtid, txid and stepId between services;
	 * traceparent is the W3C header.
	 */
	public static final String _trace_mtrace_poid_key = "x-valvadex-poid";
	public static final String _trace_mtrace_spec_key1 = "x-valvadex-spec1";
	public static final String _trace_mtrace_caller_key = "x-valvadex-caller";
	public static final String _trace_mtrace_traceparent_key = "traceparent";

	static {
		config();
		ConfObserver.add(ConfMTrace.class.getName(), new Runnable() {
			public void run() {
				config();
			}
		});
	}

	static void config() {
		Configure conf = Configure.getInstance();
		mtrace_enabled = conf.getBoolean("mtrace_enabled", false);
		stat_mtrace_enabled = conf.getBoolean("stat_mtrace_enabled", false);
		mtid_mtrace_enabled = conf.getBoolean("mtid_mtrace_enabled", true);
		mtrace_traceparent_enabled = conf.getBoolean("mtrace_traceparent_enabled", true);
		// The default of 100 samples every transaction; see TxTrace.createId.
		mtrace_rate = conf.getInt("mtrace_rate", 100);
		mtrace_alltx_enabled = conf.getBoolean("mtrace_alltx_enabled", false);
		custom_trace_header_key = conf.getValue("custom_trace_header_key", "");
		// Custom header tracing turns on just by setting a non-empty key.
		_custom_trace_header_enabled = custom_trace_header_key.length() > 0;
	}
}
