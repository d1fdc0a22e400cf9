package valvadex.agent.trace.sql;

import java.sql.SQLException;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.stat.StatError;
import valvadex.agent.trace.ResultStat;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.exception.ExceptionAlert;
import valvadex.lang.step.FetchStep;
import valvadex.lang.step.SqlStepX;

public class TraceSQL {
	public static final ISql isql = new ISql();

	public static class ISql {
		/** thr 또는 그 cause 중 SQLException / R2dbcException의 vendor 코드, 없으면 0 */
		public int getErrorCode(Throwable thr) {
			for (Throwable t = thr; t != null; t = t.getCause() == t ? null : t.getCause()) {
				if (t instanceof SQLException)
					return ((SQLException) t).getErrorCode();
				for (Class<?> c = t.getClass(); c != null; c = c.getSuperclass()) {
					if ("io.r2dbc.spi.R2dbcException".equals(c.getName())) {
						try {
							return (Integer) c.getMethod("getErrorCode").invoke(t);
						} catch (Exception e) {
							return 0;
						}
					}
				}
			}
			return 0;
		}
	}

	/** 끝난 트랜잭션에 뒤늦게 온 SQL을 자기 트랜잭션으로 남긴다. */
	public static void detachedSql(TraceContext ctx, SqlStepX step, String sql, Throwable thr) {
		TraceContext sqlCtx = new TraceContext();
		sqlCtx.service_name = TraceSQLHelper.buildDetachedSqlServiceName(ctx, step.dbc, sql);
		sqlCtx.sqlText = sql;
		sqlCtx.mtid = ctx.mtid;
		sqlCtx.mcaller_txid = ctx.txid;
		TraceContextManager.start(sqlCtx);
		TraceSQLHelper.addSqlStepAndEnd(sqlCtx, step, thr);
	}

	/** 진행 중인 트랜잭션의 SQL 에러를 step 과 트랜잭션에 남긴다 (addSqlStepAndEnd 와 같은 규칙). */
	public static void sqlError(TraceContext ctx, SqlStepX step, Throwable thr) {
		int sqlErrorCode = isql.getErrorCode(thr);
		if (!ConfTrace.trace_sql_exception_enabled || sqlErrorCode != 0 && ConfTrace.ignore_sql_error_code_set.contains(sqlErrorCode)
				|| TraceSQLHelper.isIgnorableSqlCaller(thr, sqlErrorCode))
			return;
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

	// JDBC ResultSet bytecode (RsInitMV / RsNextMV / RsCloseMV) 가 부른다.
	public static ResultStat rsInit() {
		TraceContext ctx = TraceContextManager.getLocalContext();
		return ctx == null ? null : new ResultStat(ctx);
	}

	public static void rsNext(boolean hasNext, ResultStat stat) {
		if (hasNext && stat != null)
			stat.fetch++;
	}

	public static void rsClose(ResultStat stat) {
		if (stat == null || stat.closed)
			return;
		stat.closed = true;
		try {
			FetchStep step = new FetchStep();
			step.start_time = stat.start_time;
			step.fetch = stat.fetch;
			step.elapsed = stat.ctx.getElapsedTime() - stat.start_time;
			stat.ctx.profile.add(step);
		} catch (Throwable t) {
			Logger.println("RS-CLOSE", 30, t);
		}
	}
}
