package valvadex.agent.api.trace;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

class TxTraceTest {

	@Test
	void transactionStartsOnceEndsOnceAndPrintsItsSteps() {
		TraceContext ctx = TxTrace.startTx("job");
		assertNull(TxTrace.startTx("inner"));
		assertSame(ctx, TraceContextManager.getContext(ctx.txid));

		HttpCallSpec spec = new HttpCallSpec();
		spec.driver = "RestTemplate";
		spec.host = "localhost";
		spec.port = 8080;
		spec.url = "/hello";
		TxHttpC.endHttpCall(TxHttpC.startHttpCall(spec), 200, null, null);

		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			TxTrace.endTx(ctx, new IllegalStateException("boom"));
			TxTrace.endTx(ctx, null);
		} finally {
			System.setOut(out);
		}
		String printed = buf.toString();
		assertTrue(printed.matches("\\[VALVADEX\\] TX txid=" + ctx.txid + " service=job elapsed=\\d+ms error=java.lang.IllegalStateException: boom\\n"
				+ " +\\d+ \\[HTTPC\\] RestTemplate localhost:8080 /hello status=200 \\d+ms stepId=0\\n"), printed);
		assertNull(TraceContextManager.getLocalContext());
		assertNull(TraceContextManager.getContext(ctx.txid));
		assertNull(TxHttpC.startHttpCall(spec));
	}

	@Test
	void callerAndTraceparentStringsReadBack() {
		TraceContext caller = new TraceContext();
		caller.mtid = -42;
		caller.service_name = "/api";
		String tp = caller.transferMTID_TRACEPARENT(7);
		assertTrue(tp.matches("00-[0-9a-f]{16}ffffffffffffffd6-0000000000000007-01"), tp);

		TraceContext callee = new TraceContext();
		callee.setTransferMTID_CALLERTX(caller.transferMTID_CALLERTX(7));
		assertEquals(-42, callee.mtid);
		assertEquals(caller.txid, callee.mcaller_txid);
		assertEquals(7, callee.mcaller_stepId);
		assertTrue(callee.mtid_build_checked);

		callee.mcallerTraceparentValue = tp.substring(3, 35);
		assertEquals(tp.substring(0, 19), callee.transferMTID_TRACEPARENT(9).substring(0, 19));
		callee.setTransferSPEC_URL1(caller.transferSPEC_URL1());
		assertEquals("/api".hashCode(), callee.mcaller_url);
		assertNull(new TraceContext().transferMTID_TRACEPARENT(1));
	}
}
