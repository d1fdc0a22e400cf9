/*
 * Brackets an outgoing HTTP call. startHttpCall captures the start offset in the thread's
 * transaction, and endHttpCall turns it into an HttpcStep appended to that transaction's profile.
 */
package valvadex.agent.api.trace;

import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.HttpcStep;

public class TxHttpC {

	public static HttpcContext startHttpCall(HttpCallSpec spec) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		// Null when no transaction is bound to the thread; endHttpCall then does nothing.
		return ctx == null ? null : new HttpcContext(ctx, spec);
	}

	public static void endHttpCall(HttpcContext hctx, int status, String reason, Throwable thr) {
		if (hctx == null)
			return;
		HttpcStep step = new HttpcStep();
		step.start_time = hctx.start_time;
		step.driver = hctx.spec.driver;
		step.host = hctx.spec.host;
		step.port = hctx.spec.port;
		step.url = hctx.spec.parameter == null ? hctx.spec.url : hctx.spec.url + " [" + hctx.spec.parameter + "]";
		step.stepId = hctx.spec.stepId;
		step.status = status;
		step.reason = reason;
		step.error = thr == null ? null : thr.getClass().getName() + ": " + thr.getMessage();
		// Both values are milliseconds since the transaction started, so their difference is the
		// call's duration.
		step.elapsed = hctx.ctx.getElapsedTime() - hctx.start_time;
		hctx.ctx.profile.add(step);
	}
}
