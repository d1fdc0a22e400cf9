package valvadex.agent.trace.sql;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

import valvadex.agent.api.trace.TxSql;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.SqlStepX;
import valvadex.util.HashUtil;

class TraceSQLHelperTest {

	@Test
	void vendorAndOperationNames() {
		int dbc = HashUtil.hash("jdbc:postgresql://db:5432/app");
		DataTextAgent.DbcUrlMap.add(dbc, "jdbc:postgresql://db:5432/app");
		assertEquals("postgresql", TraceSQLHelper.extractDatabaseProduct(dbc));
		assertEquals("db", TraceSQLHelper.extractDatabaseProduct(0));
		assertEquals("SELECT", TraceSQLHelper.extractSqlOperation("  select * from t"));
		assertEquals("QUERY", TraceSQLHelper.extractSqlOperation("selected_rows"));
		assertEquals("QUERY", TraceSQLHelper.extractSqlOperation(null));
		TraceContext ctx = new TraceContext();
		ctx.service_name = "/orders";
		assertEquals("[postgresql.update] /orders", TraceSQLHelper.buildDetachedSqlServiceName(ctx, dbc, "UPDATE t SET a=1"));
	}

	@Test
	void ignorableCallerNeedsCodeAndPrefix() {
		ConfTrace.ignore_sql_caller_error_code_set.add(1062);
		ConfTrace.ignore_sql_caller_class_prefixes = new String[] { "valvadex.agent.trace.sql." };
		try {
			SQLException dup = new SQLException("dup", "23000", 1062);
			assertTrue(TraceSQLHelper.isIgnorableSqlCaller(dup, 1062));
			assertFalse(TraceSQLHelper.isIgnorableSqlCaller(dup, 1063));
			ConfTrace.ignore_sql_caller_class_prefixes = new String[] { "com.other." };
			assertFalse(TraceSQLHelper.isIgnorableSqlCaller(dup, 1062));
		} finally {
			ConfTrace.ignore_sql_caller_error_code_set.clear();
			ConfTrace.ignore_sql_caller_class_prefixes = new String[0];
		}
	}

	@Test
	void errorOrSlowSqlMarksTheTransaction() {
		RuntimeException wrapped = new RuntimeException("x", new SQLException("bad column", "42000", 1054));
		TraceContext err = sqlCtx(10, wrapped);
		assertEquals("java.lang.RuntimeException: x", err.error);
		assertNotEquals(0, ((SqlStepX) err.profile.get(0)).error);
		ConfTrace.ignore_sql_error_code_set.add(1054);
		try {
			assertEquals(0, ((SqlStepX) sqlCtx(10, wrapped).profile.get(0)).error);
		} finally {
			ConfTrace.ignore_sql_error_code_set.clear();
		}

		// a failed SQL in a running transaction
		TraceContext running = TxTrace.startTx("sql-error-test");
		TxSql.sql(running, 0, "select x", null, 1, wrapped);
		TxTrace.endTx(running, null);
		assertEquals("java.lang.RuntimeException: x [select x]", running.error);
		assertNotEquals(0, ((SqlStepX) running.profile.get(0)).error);

		TraceContext slow = sqlCtx(ConfTrace.trace_error_sql_time_max + 1, null);
		assertTrue(slow.error.startsWith("valvadex.notice.VALVADEX_ERROR: SLOW_SQL"), slow.error);

		TraceContext fast = sqlCtx(5, null);
		assertNull(fast.error);
		assertTrue(fast.closed);
		assertEquals(1, fast.sql_count);
	}

	private static TraceContext sqlCtx(int elapsed, Throwable thr) {
		TraceContext ctx = new TraceContext();
		SqlStepX step = new SqlStepX();
		step.elapsed = elapsed;
		TraceSQLHelper.addSqlStepAndEnd(ctx, step, thr);
		return ctx;
	}

	@Test
	void sqlAfterTheTransactionEndedIsItsOwnTransaction() {
		int dbc = HashUtil.hash("jdbc:h2:mem:test");
		DataTextAgent.DbcUrlMap.add(dbc, "jdbc:h2:mem:test");
		TraceContext ctx = TxTrace.startTx("detached-test");
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			TxTrace.endTx(ctx, null);
			TxSql.sql(ctx, dbc, "select 1", "[]", 3, null);
		} finally {
			System.setOut(out);
		}
		String printed = buf.toString();
		assertTrue(printed.matches("(?s).*TX txid=-?\\d+ service=\\[h2\\.select\\] detached-test .*caller=null/" + ctx.txid
				+ "/0\\n +\\d+ \\[SQL\\] select 1 param=\\[\\] dbc=jdbc:h2:mem:test 3ms\\n"), printed);
		assertTrue(ctx.profile.isEmpty());
	}
}
