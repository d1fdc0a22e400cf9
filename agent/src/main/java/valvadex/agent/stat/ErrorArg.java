/*
 * Carries one error's details; setTraceCtx copies the transaction id and service name, and
 * appendSql overwrites the SQL hash.
 */
package valvadex.agent.stat;

import valvadex.agent.trace.TraceContext;

public class ErrorArg {
	public Throwable exception;
	public String message;
	public int sqlErrorCode;
	public long txid;
	public String service;
	public int sqlHash;

	public void setTraceCtx(TraceContext ctx) {
		txid = ctx.txid;
		service = ctx.service_name;
	}

	public void appendSql(int hash) {
		sqlHash = hash;
	}
}
