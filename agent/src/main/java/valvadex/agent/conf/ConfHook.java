/*
 * Reads the hook switches once, when the class initializes. It registers no ConfObserver hook, so
 * later file edits do not change these values.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfHook {
	public static String hook_jdbc_rs_classes = "";
	public static boolean hook_jdbc_rs_default_enabled = true;
	public static boolean hook_oracle_rs_enabled = true;
	public static boolean hook_dbsql_enabled = true;

	static {
		Configure conf = Configure.getInstance();
		hook_jdbc_rs_classes = conf.getValue("hook_jdbc_rs_classes", "");
		hook_jdbc_rs_default_enabled = conf.getBoolean("hook_jdbc_rs_default_enabled", true);
		hook_oracle_rs_enabled = conf.getBoolean("hook_oracle_rs_enabled", true);
		hook_dbsql_enabled = conf.getBoolean("hook_dbsql_enabled", true);
	}
}
