/*
 * Records each statement's SQL, its bound parameters and its duration as a SQL step in the trace
 * context captured when the statement object is created. execute() takes the publisher from
 * OriginMethod.call(). When a context exists, it returns a publisher that forwards each
 * subscription to that publisher and then records the step.
 */
package com.github.jasync.r2dbc.mysql;

import com.github.jasync.sql.db.Connection;

import io.r2dbc.spi.Result;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.reactivestreams.Publisher;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxSql;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.SqlStepX;
import valvadex.spring2_7.WeaveConf;

@Weaving
public class JasyncStatement {
	private Supplier<Connection> clientSupplier;
	private String sql;
	private Bindings bindings;
	/**
	 * Captured from the thread's local context when the object is created; if it is null,
	 * execute() returns the publisher unchanged.
	 */
	TraceContext _ctx_ = TraceContextManager.getLocalContext();

	public JasyncStatement(@NotNull Supplier<Connection> clientSupplier, @NotNull String sql) {
	}

	@SuppressWarnings("unchecked")
	public Publisher<? extends Result> execute() {
		Publisher<? extends Result> out = OriginMethod.call();
		if (_ctx_ == null)
			return out;
		String fsql = sql;
		String fparam = MyJasyncAccess.toParamString(bindings.current());

		// The start time is taken before anyone subscribes, so the step covers the time up to
		// subscription, e.g. an elapsed time of 120 here and 135 later gives 15.
		long stime = _ctx_.getElapsedTime();

		return s2 -> {
			try {
				// The step is recorded in the finally block, so it is written even when subscribe
				// throws.
				out.subscribe(s2);
			} finally {
				try {
					long etime = _ctx_.getElapsedTime();
					_ctx_.rs_async_stime = etime;

					if (_ctx_.closed && WeaveConf.debug_r2dbc_async_fail_trace_log) {
						Logger.println("JASYNC", 5, "Trace Closed: " + fsql);
					}
					int dbc = MyJasyncAccess.getDBC(clientSupplier);
					SqlStepX step = TxSql.sql(_ctx_, dbc, fsql, fparam, (int) (etime - stime), null);
					_ctx_.rs_async_sql = step;

				} catch (Throwable th) {

				}
			}
		};
	}
}
