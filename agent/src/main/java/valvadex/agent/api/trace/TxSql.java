/*
 * Records one executed SQL statement as a step of the given transaction and stores its text by
 * hash for later printing.
 */
package valvadex.agent.api.trace;

import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.sql.TraceSQL;
import valvadex.agent.trace.sql.TraceSQLHelper;
import valvadex.lang.step.SqlStepX;
import valvadex.util.HashUtil;

public class TxSql {

	public static SqlStepX sql(TraceContext ctx, int dbc, String sql, String param, int elapsed, Throwable thr) {
		SqlStepX step = new SqlStepX();
		step.hash = HashUtil.hash(sql);
		DataTextAgent.SQL.add(step.hash, sql);
		step.param = param;
		step.dbc = dbc;
		step.elapsed = elapsed;
		// The step began elapsed ms before now; for example, at offset 500 with elapsed 120,
		// start_time is 380.
		step.start_time = ctx.getElapsedTime() - elapsed;
		// Detached contexts hand the step to TraceSQL and skip this transaction's profile and
		// counters.
		if (TraceSQLHelper.isContextDetached(ctx)) {
			TraceSQL.detachedSql(ctx, step, sql, thr);
			return step;
		}
		ctx.sqlText = sql;
		if (thr != null)
			TraceSQL.sqlError(ctx, step, thr);
		ctx.profile.add(step);
		ctx.executed_dbc = dbc;
		ctx.executed_sqlhash = step.hash;
		ctx.sql_count++;
		ctx.sql_time += elapsed;
		return step;
	}
}
