/*
 * Wraps each scheduled method run in its own transaction, named "(Scheduled) " plus the target
 * class and method name, when scheduled tracing is enabled. The transaction ends together with any
 * thrown error. Tracing failures share one static counter, so at most 30 are logged in total, and
 * they never stop the task.
 */
package org.springframework.scheduling.support;

import java.lang.reflect.Method;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.spring2_7.WeaveConf;

@Weaving
public class ScheduledMethodRunnable {

	private Object target;
	private Method method;
	private static int errorLogCount = 30;

	public void run() {
		Throwable thr = null;
		TraceContext ctx = null;
		if (WeaveConf.trace_springboot_scheduled_enabled) {
			try {
				String name = "(Scheduled) " + target.getClass().getName() + "." + method.getName();
				ctx = TxTrace.startScheduledTx(name);
			} catch (Throwable t) {
				if (errorLogCount-- > 0) {
					Logger.println("scheduled", t);
				}
			}
		}

		try {
			OriginMethod.call();
		} catch (Throwable t) {
			thr = t;
			// The error is rethrown after being recorded, so the scheduler still sees the original
			// failure.
			throw t;
		} finally {
			try {
				if (WeaveConf.trace_springboot_scheduled_enabled && ctx != null) {
					TxTrace.endTx(ctx, thr);
				}
			} catch (Throwable t) {
				if (errorLogCount-- > 0) {
					Logger.println("scheduled", t);
				}
			}

		}

	}
}
