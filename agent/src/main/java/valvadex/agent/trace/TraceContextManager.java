package valvadex.agent.trace;

import java.util.concurrent.ConcurrentHashMap;

public class TraceContextManager {
	private static final ConcurrentHashMap<Long, TraceContext> running = new ConcurrentHashMap<Long, TraceContext>();
	private static final ThreadLocal<TraceContext> local = new ThreadLocal<TraceContext>();

	public static TraceContext getLocalContext() {
		return local.get();
	}

	public static TraceContext getContext(long txid) {
		return running.get(txid);
	}

	/** 현재 쓰레드에 붙이고 이전 것을 돌려준다. */
	public static TraceContext attach(TraceContext ctx) {
		TraceContext prev = local.get();
		local.set(ctx);
		return prev;
	}

	public static TraceContext detach() {
		TraceContext prev = local.get();
		local.remove();
		return prev;
	}

	public static void start(TraceContext ctx) {
		running.put(ctx.txid, ctx);
	}

	public static void end(TraceContext ctx) {
		running.remove(ctx.txid, ctx);
	}
}
