/*
 * Supports SQL tracing in three ways: it tells whether a trace context has left the manager, names
 * SQL run in such a detached context, and records a finished SqlStepX into its context. The
 * detached name joins extractDatabaseProduct, which reads the vendor from the cached JDBC URL for
 * a connection hash, with extractSqlOperation, which classifies the leading keyword through
 * matchKeyword. addSqlStepAndEnd reports errors or slow statements, consults isIgnorableSqlCaller,
 * then updates the context counters and ends the SQL transaction.
 */
package valvadex.agent.trace.sql;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.stat.StatError;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.exception.ExceptionAlert;
import valvadex.lang.step.SqlStepX;
import valvadex.notice.VALVADEX_ERROR;
import valvadex.util.IntKeyLinkedMap;

public class TraceSQLHelper {

	// DB 제품명 캐싱 (dbc hash → 제품명, 최대 100개)
	private static IntKeyLinkedMap<String> dbProductCache = new IntKeyLinkedMap<String>().setMax(100);

	// ignore 대상 caller를 찾을 예외 스택 상단 프레임 수
	private static final int IGNORE_SQL_CALLER_STACK_DEPTH = 15;

	public static boolean isContextDetached(TraceContext ctx) {
		// Detached means the context is marked closed or the manager no longer returns a context
		// for its txid.
		return ctx.closed || TraceContextManager.getContext(ctx.txid) == null;
	}

	static String buildDetachedSqlServiceName(TraceContext ctx, int dbcHash, String sql) {
		StringBuilder sb = new StringBuilder(64);
		sb.append("[");
		sb.append(extractDatabaseProduct(dbcHash));
		sb.append(".");
		sb.append(extractSqlOperation(sql).toLowerCase());
		sb.append("]");
		if (ctx.service_name != null && ctx.service_name.length() > 0) {
			sb.append(" ").append(ctx.service_name);
		}
		if (ConfTrace.trace_sql_detached_suffix != null && ConfTrace.trace_sql_detached_suffix.length() > 0) {
			sb.append(ConfTrace.trace_sql_detached_suffix);
		}
		return sb.toString();
	}

	static String extractDatabaseProduct(int dbcHash) {
		// A zero hash, a missing, short or non-jdbc URL, or an empty vendor returns "db" without
		// touching the cache.
		if (dbcHash == 0) return "db";

		String cached = dbProductCache.get(dbcHash);
		if (cached != null) return cached;

		String url = DataTextAgent.DbcUrlMap.get(dbcHash);
		if (url == null || url.length() < 6) return "db";
		if (!url.startsWith("jdbc:")) return "db";

		int start = 5;
		int end = url.indexOf(':', start);
		if (end == -1) end = Math.min(url.length(), start + 20);
		if (end <= start) return "db";

		String vendor = url.substring(start, end);
		String result;
		// Prefixes are tried in order and the first match wins, so any vendor starting with "ch"
		// maps to clickhouse. An unlisted vendor is kept as-is up to 15 characters; a longer one
		// becomes "db".
		if (vendor.startsWith("mysql")) result = "mysql";
		else if (vendor.startsWith("mariadb")) result = "mariadb";
		else if (vendor.startsWith("postgres")) result = "postgresql";
		else if (vendor.startsWith("oracle")) result = "oracle";
		else if (vendor.startsWith("sqlserver") || vendor.startsWith("microsoft")) result = "sqlserver";
		else if (vendor.startsWith("db2")) result = "db2";
		else if (vendor.startsWith("h2")) result = "h2";
		else if (vendor.startsWith("hsql")) result = "hsqldb";
		else if (vendor.startsWith("derby")) result = "derby";
		else if (vendor.startsWith("sqlite")) result = "sqlite";
		else if (vendor.startsWith("mongo")) result = "mongodb";
		else if (vendor.startsWith("redis")) result = "redis";
		else if (vendor.startsWith("tibero")) result = "tibero";
		else if (vendor.startsWith("altibase")) result = "altibase";
		else if (vendor.startsWith("cubrid")) result = "cubrid";
		else if (vendor.startsWith("clickhouse") || vendor.startsWith("ch")) result = "clickhouse";
		else result = (vendor.length() <= 15) ? vendor : "db";

		// Every outcome of the prefix chain, the fallback "db" included, is cached under the hash
		// in a map capped at 100 entries.
		dbProductCache.put(dbcHash, result);
		return result;
	}

	static String extractSqlOperation(String sql) {
		if (sql == null) return "QUERY";
		int len = sql.length();
		// The length check runs before leading whitespace is skipped, so any string under six
		// characters, such as "CALL", gives "QUERY".
		if (len < 6) return "QUERY";

		int i = 0;
		while (i < len && Character.isWhitespace(sql.charAt(i))) i++;
		if (i >= len) return "QUERY";

		int limit = Math.min(i + 10, len);
		char c0 = Character.toUpperCase(sql.charAt(i));
		String result = null;

		// The first letter picks a single candidate, so "SHOW TABLES" tries only SELECT and falls
		// back to "QUERY". Results are uppercase; buildDetachedSqlServiceName lowercases them.
		switch (c0) {
		case 'S':
			if (matchKeyword(sql, i, limit, "SELECT")) result = "SELECT";
			break;
		case 'I':
			if (matchKeyword(sql, i, limit, "INSERT")) result = "INSERT";
			break;
		case 'U':
			if (matchKeyword(sql, i, limit, "UPDATE")) result = "UPDATE";
			break;
		case 'D':
			if (matchKeyword(sql, i, limit, "DELETE")) result = "DELETE";
			break;
		case 'C':
			if (matchKeyword(sql, i, limit, "CALL")) result = "CALL";
			break;
		case 'E':
			if (matchKeyword(sql, i, limit, "EXEC")) result = "EXEC";
			break;
		case 'M':
			if (matchKeyword(sql, i, limit, "MERGE")) result = "MERGE";
			break;
		case 'T':
			if (matchKeyword(sql, i, limit, "TRUNCATE")) result = "TRUNCATE";
			break;
		case 'R':
			if (matchKeyword(sql, i, limit, "REPLACE")) result = "REPLACE";
			break;
		}

		return result != null ? result : "QUERY";
	}

	static boolean matchKeyword(String sql, int start, int limit, String keyword) {
		int keyLen = keyword.length();
		// Matching is case-insensitive against the uppercase keyword, and the keyword must end
		// within the ten-character limit and be followed by whitespace or the end of the string.
		// So "select *" matches, while "SELECT*" and "SELECTED" do not.
		if (start + keyLen > limit || start + keyLen > sql.length()) return false;
		for (int i = 0; i < keyLen; i++) {
			if (Character.toUpperCase(sql.charAt(start + i)) != keyword.charAt(i)) return false;
		}
		if (start + keyLen < sql.length()) {
			char nextChar = sql.charAt(start + keyLen);
			return Character.isWhitespace(nextChar);
		}
		return true;
	}

	static void addSqlStepAndEnd(TraceContext ctx, SqlStepX step, Throwable thr) {
		try {
			step.start_time = 0;
			// Exceptions are reported only with exception tracing on. Error code 0 bypasses
			// ignore_sql_error_code_set; any other code is dropped when it is listed there or when
			// isIgnorableSqlCaller matches.
			if (thr != null && ConfTrace.trace_sql_exception_enabled) {
				int sqlErrorCode = TraceSQL.isql.getErrorCode(thr);
				if (sqlErrorCode == 0 || !ConfTrace.ignore_sql_error_code_set.contains(sqlErrorCode)) {
					if (!isIgnorableSqlCaller(thr, sqlErrorCode)) {
						ErrorArg arg = new ErrorArg();
						arg.exception = thr;
						arg.message = thr.getMessage();
						arg.setTraceCtx(ctx);
						arg.sqlErrorCode = sqlErrorCode;
						arg.appendSql(step.hash);
						step.error = StatError.getInstance().addError(arg);
						ExceptionAlert.getInstance().jdbc(ctx, ctx.sqlText, arg);
						ctx.handleSqlErrorStack(thr);
					}
				}
			} else if (step.elapsed > ConfTrace.trace_error_sql_time_max) {
				ErrorArg arg = new ErrorArg();
				arg.exception = VALVADEX_ERROR.slow_sql;
				arg.message = VALVADEX_ERROR.slow_sql.getMessage();
				arg.setTraceCtx(ctx);
				arg.appendSql(step.hash);
				step.error = StatError.getInstance().addError(arg);
				ExceptionAlert.getInstance().jdbc(ctx, ctx.sqlText, arg);
			}
			// The step is stored and the counters updated whether or not an error was reported.
			// For example, sql_count 2 and sql_time 30 with elapsed 12 become 3 and 42.
			ctx.profile.add(step);
			ctx.executed_dbc = step.dbc;
			ctx.executed_sqlhash = step.hash;
			ctx.sql_count++;
			ctx.sql_time += step.elapsed;
			TxTrace.endSqlTx(ctx, thr);
		} catch (Throwable t) {
			// Any failure is logged here instead of propagating to the calling JDBC code.
			Logger.println("TR-SQL-END", 30, "Failed to add SQL step and end trace", t);
		}
	}

	/**
	 * SQL 에러를 수집하지 않고 skip할지 판정한다.
	 *
	 * 다음 두 조건이 모두 만족되어야 true:
	 * <ol>
	 *   <li>{@link ConfTrace#ignore_sql_caller_error_code_set}에 {@code errorCode} 포함</li>
	 *   <li>예외 stack 상단 {@value #IGNORE_SQL_CALLER_STACK_DEPTH}프레임 이내에
	 *       {@link ConfTrace#ignore_sql_caller_class_prefixes} 중 하나로 시작하는
	 *       클래스의 frame이 존재</li>
	 * </ol>
	 *
	 * @param thr     캡처된 예외
	 * @param errorCode JDBC vendor 에러코드
	 * @return caller가 매칭되어 skip해야 하면 true
	 */
	static boolean isIgnorableSqlCaller(Throwable thr, int errorCode) {
		if (thr == null) return false;
		if (!ConfTrace.ignore_sql_caller_error_code_set.contains(errorCode)) return false;

		String[] prefixes = ConfTrace.ignore_sql_caller_class_prefixes;
		if (prefixes == null || prefixes.length == 0) return false;

		StackTraceElement[] stack = thr.getStackTrace();
		if (stack == null || stack.length == 0) return false;

		int depth = IGNORE_SQL_CALLER_STACK_DEPTH;
		// The scan covers the top 15 frames, or the whole stack if it is shorter. Null class names
		// and null or empty prefixes are skipped, and the first match returns true.
		if (depth > stack.length) depth = stack.length;

		for (int i = 0; i < depth; i++) {
			String cls = stack[i].getClassName();
			if (cls == null) continue;
			for (int j = 0; j < prefixes.length; j++) {
				String p = prefixes[j];
				if (p == null || p.length() == 0) continue;
				if (cls.startsWith(p)) {
					if (ConfTrace.debug_sql_ignore_caller) {
						Logger.println("TR-SQL-IGN", 30, "skip SQL exception by caller "
								+ cls + " errorCode=" + errorCode
								+ " : " + thr.getClass().getName() + ": " + thr.getMessage());
					}
					return true;
				}
			}
		}
		return false;
	}
}
