/*
 * Per-transaction state shared by the tracing API: identity, timing, the step profile, SQL
 * counters, and ids passed between processes. Times are int milliseconds since start_time. The
 * transfer methods encode this context's ids for outgoing headers, and the set methods parse a
 * caller's values into the mcaller fields.
 */
package valvadex.agent.trace;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import valvadex.agent.api.trace.Response;
import valvadex.agent.trace.body.BodyBuffer;
import valvadex.lang.step.SqlStepX;
import valvadex.lang.step.Step;
import valvadex.util.CastUtil;
import valvadex.util.HashUtil;
import valvadex.util.KeyGen;

public class TraceContext {
	// 이 agent(프로세스)의 id
	private static final String POID = Integer.toHexString(HashUtil.hash(ManagementFactory.getRuntimeMXBean().getName()));

	public long txid = KeyGen.next();
	public long mtid;
	public long mcaller_txid;
	public long mcaller_stepId;
	public long httpc_stepId;
	public long rs_async_stime;

	public volatile boolean closed;
	public boolean mtid_build_checked;
	public boolean responseOutputWrapped;

	public String service_name;
	public String sqlText;
	public String mcallerTraceparentValue;

	public int executed_dbc;
	public int executed_sqlhash;
	public int sql_count;
	public int sql_time;

	/**
	 * Synchronized because steps may come from several threads; iterating still needs the list's
	 * lock, as record takes it.
	 */
	public final List<Step> profile = Collections.synchronizedList(new ArrayList<Step>());
	public BodyBuffer requestBodyBuffer;
	public BodyBuffer responseBodyBuffer;
	public SqlStepX rs_async_sql;

	// 트랜잭션 기록용
	public final long start_time = System.currentTimeMillis();
	public int elapsed;
	public String http_method;
	public String remote_addr;
	public Response response;
	public int status;
	public String error;
	public String sql_error_stack;
	public String mcaller_poid;
	public int mcaller_spec;
	public int mcaller_url;
	public String custom_trace_id;

	/**
	 * Cast to int, so offsets stay correct for about 24 days.
	 */
	public int getElapsedTime() {
		return (int) (System.currentTimeMillis() - start_time);
	}

	public static String transferPOID() {
		return POID;
	}

	public static long getNextCallerStepId() {
		long id;
		// Retries until the key is nonzero, since 0 marks "no id" elsewhere.
		do {
			id = KeyGen.next();
		} while (id == 0);
		return id;
	}

	/** 호출하는 쪽의 spec(agent)과 서비스 URL hash */
	public String transferSPEC_URL1() {
		return HashUtil.hash(POID) + "," + HashUtil.hash(service_name);
	}

	public void setTransferSPEC_URL1(String s) {
		int x = s.indexOf(',');
		// Requires x > 0, so the spec part before the comma must be non-empty; for example,
		// "12,34" sets spec 12 and url 34, while ",34" changes nothing.
		if (x > 0) {
			mcaller_spec = (int) CastUtil.clong(s.substring(0, x));
			mcaller_url = (int) CastUtil.clong(s.substring(x + 1));
		}
	}

	public String transferMTID_CALLERTX(long stepId) {
		return mtid + "," + txid + "," + stepId;
	}

	public void setTransferMTID_CALLERTX(String s) {
		String[] v = s.split(",");
		// Needs mtid, txid and stepId; for example, "7,100,5" sets mtid 7 and marks it built, so
		// start keeps it.
		if (v.length < 3)
			return;
		mtid = CastUtil.clong(v[0]);
		mcaller_txid = CastUtil.clong(v[1]);
		mcaller_stepId = CastUtil.clong(v[2]);
		if (mtid != 0)
			mtid_build_checked = true;
	}

	/** W3C traceparent: 00-{16 hex + mtid 16 hex}-{stepId 16 hex}-01 */
	public String transferMTID_TRACEPARENT(long stepId) {
		if (mtid == 0)
			return null;
		// The first 16 characters of a 32-character caller value are reused, otherwise txid is
		// used; for example, mtid 255 and stepId 1 end in 00000000000000ff-0000000000000001-01.
		String prefix = mcallerTraceparentValue != null && mcallerTraceparentValue.length() == 32
				? mcallerTraceparentValue.substring(0, 16) : hex16(txid);
		return "00-" + prefix + hex16(mtid) + "-" + hex16(stepId) + "-01";
	}

	private static String hex16(long v) {
		String h = Long.toHexString(v);
		// Left-pads to 16 hex digits; a negative value already has 16.
		return "0000000000000000".substring(h.length()) + h;
	}

	public void setCallerPOID(String poid) {
		mcaller_poid = poid;
	}

	public void customTrace(String id) {
		custom_trace_id = id;
	}

	public void handleSqlErrorStack(Throwable thr) {
		StringBuilder sb = new StringBuilder();
		StackTraceElement[] stack = thr.getStackTrace();
		// Keeps at most the top five frames, each as a tab-indented "at" line.
		for (int i = 0; i < stack.length && i < 5; i++)
			sb.append("\n\tat ").append(stack[i]);
		sql_error_stack = sb.toString();
	}
}
