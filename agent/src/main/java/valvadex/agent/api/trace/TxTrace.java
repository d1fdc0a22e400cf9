/*
 * Starts and ends traced transactions and prints each finished one. start may create a multi-trace
 * id, registers the context with TraceContextManager and binds it to the thread. endTx closes a
 * context once, fills in elapsed, status and error, unbinds it if it is the current thread's
 * context, and writes record's text to standard output. record renders one header line, then one
 * line per profile step, then any body buffers.
 */
package valvadex.agent.api.trace;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.body.BodyBuffer;
import valvadex.lang.step.FetchStep;
import valvadex.lang.step.HttpcStep;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.SqlStepX;
import valvadex.lang.step.Step;
import valvadex.util.KeyGen;

public class TxTrace {

	public static TraceContext startHttpTx(Request req, Response res) {
		TraceContext ctx = new TraceContext();
		ctx.service_name = req.getRequestURI();
		ctx.http_method = req.getMethod();
		ctx.remote_addr = req.getRemoteAddr();
		ctx.response = res;
		if (ConfMTrace.mtrace_enabled) {
			// Caller headers are read only when multi-trace is on, and the caller value is used
			// only together with a poid header.
			String poid = req.getHeader(ConfMTrace._trace_mtrace_poid_key);
			String caller = req.getHeader(ConfMTrace._trace_mtrace_caller_key);
			if (poid != null)
				ctx.setCallerPOID(poid);
			if (poid != null && caller != null && ConfMTrace.mtid_mtrace_enabled)
				ctx.setTransferMTID_CALLERTX(caller);
		}
		return start(ctx);
	}

	public static TraceContext startTx(String name) {
		// Returns null when the thread already has a transaction, so nested starts never replace
		// it; callers must accept null.
		if (TraceContextManager.getLocalContext() != null)
			return null;
		TraceContext ctx = new TraceContext();
		ctx.service_name = name;
		return start(ctx);
	}

	public static TraceContext startScheduledTx(String name) {
		return startTx(name);
	}

	private static TraceContext start(TraceContext ctx) {
		// An mtid received through setTransferMTID_CALLERTX sets mtid_build_checked, so the
		// incoming id is kept.
		if (ConfMTrace.mtrace_enabled && ctx.mtid_build_checked == false) {
			ctx.mtid = createId();
			ctx.mtid_build_checked = true;
		}
		TraceContextManager.start(ctx);
		TraceContextManager.attach(ctx);
		return ctx;
	}

	static long createId() {
		if (ConfMTrace.mtrace_rate <= 0)
			return 0;
		long next = KeyGen.next();
		// Takes every id, but only once the rate check above has passed.
		if (ConfMTrace.mtrace_alltx_enabled)
			return next;
		// Samples on the key; for example, next 123456 gives 1234 % 100 = 34, which is kept when
		// mtrace_rate exceeds 34, and rate 100 keeps every id.
		return (Math.abs((next / 100) % 100)) < ConfMTrace.mtrace_rate ? next : 0;
	}

	public static void endTx(TraceContext ctx, Throwable thr) {
		if (ctx == null)
			return;
		// The check and set happen under the context's lock, so repeated or concurrent endTx calls
		// finish it only once.
		synchronized (ctx) {
			if (ctx.closed)
				return;
			ctx.closed = true;
		}
		try {
			ctx.elapsed = ctx.getElapsedTime();
			if (ctx.response != null)
				ctx.status = ctx.response.getStatus();
			// An error set earlier wins over the thrown one.
			if (thr != null && ctx.error == null)
				ctx.error = thr.getClass().getName() + ": " + thr.getMessage();
			TraceContextManager.end(ctx);
			// Unbinding only this thread's own context keeps an end on another thread from
			// clearing an unrelated transaction.
			if (TraceContextManager.getLocalContext() == ctx)
				TraceContextManager.detach();
			System.out.print(record(ctx));
		} catch (Throwable t) {
			Logger.println("TX-END", 10, t);
		}
	}

	public static void endSqlTx(TraceContext ctx, Throwable thr) {
		endTx(ctx, thr);
	}

	/** 트랜잭션 기록: 첫 줄에 트랜잭션, 다음 줄부터 step 들 */
	static String record(TraceContext ctx) {
		StringBuilder sb = new StringBuilder();
		sb.append("[VALVADEX] TX txid=").append(ctx.txid).append(" service=").append(ctx.service_name)
				.append(" elapsed=").append(ctx.elapsed).append("ms");
		if (ctx.http_method != null)
			sb.append(" method=").append(ctx.http_method).append(" status=").append(ctx.status);
		if (ctx.error != null)
			sb.append(" error=").append(ctx.error);
		if (ctx.mtid != 0)
			sb.append(" mtid=").append(ctx.mtid);
		if (ctx.mcaller_txid != 0 || ctx.mcaller_poid != null)
			sb.append(" caller=").append(ctx.mcaller_poid).append('/').append(ctx.mcaller_txid).append('/').append(ctx.mcaller_stepId);
		if (ctx.custom_trace_id != null)
			sb.append(" custom=").append(ctx.custom_trace_id);
		sb.append('\n');
		Step[] steps;
		// Copied under the list's lock because steps may still be added from other threads while
		// iterating.
		synchronized (ctx.profile) {
			steps = ctx.profile.toArray(new Step[0]);
		}
		for (Step s : steps) {
			// Each step line starts with its start offset in ms, right-aligned to six characters.
			sb.append("  ").append(String.format("%6d", s.start_time)).append(' ');
			if (s instanceof HttpcStep) {
				HttpcStep h = (HttpcStep) s;
				sb.append("[HTTPC] ").append(h.driver).append(' ').append(h.host).append(':').append(h.port).append(' ').append(h.url)
						.append(" status=").append(h.status);
				if (h.reason != null)
					sb.append(" reason=").append(h.reason);
				if (h.error != null)
					sb.append(" error=").append(h.error);
				sb.append(' ').append(h.elapsed).append("ms stepId=").append(h.stepId);
			} else if (s instanceof SqlStepX) {
				SqlStepX q = (SqlStepX) s;
				sb.append("[SQL] ").append(DataTextAgent.SQL.get(q.hash)).append(" param=").append(q.param)
						.append(" dbc=").append(DataTextAgent.DbcUrlMap.get(q.dbc)).append(' ').append(q.elapsed).append("ms");
				// SQL errors print the transaction's error and stored stack, not a per-step
				// message.
				if (q.error != 0)
					sb.append(" error=").append(ctx.error).append(ctx.sql_error_stack == null ? "" : ctx.sql_error_stack);
			} else if (s instanceof FetchStep) {
				FetchStep f = (FetchStep) s;
				sb.append("[FETCH] rows=").append(f.fetch).append(' ').append(f.elapsed).append("ms");
			} else if (s instanceof MessageStep) {
				MessageStep m = (MessageStep) s;
				sb.append("[MSG] ").append(DataTextAgent.MESSAGE.get(m.hash)).append(' ').append(m.desc);
			}
			sb.append('\n');
		}
		body(sb, "REQUEST-BODY", ctx.requestBodyBuffer);
		body(sb, "RESPONSE-BODY", ctx.responseBodyBuffer);
		return sb.toString();
	}

	private static void body(StringBuilder sb, String name, BodyBuffer body) {
		if (body != null)
			sb.append("  [").append(name).append("] ").append(body).append(body.isComplete() ? "\n" : " (incomplete)\n");
	}
}
