package valvadex.agent.trace.exception;

import valvadex.agent.stat.ErrorArg;
import valvadex.agent.trace.TraceContext;

public class ExceptionAlert {
	private static final ExceptionAlert instance = new ExceptionAlert();

	public static ExceptionAlert getInstance() {
		return instance;
	}

	/** 트랜잭션의 에러를 SQL 에러로 표시한다. */
	public void jdbc(TraceContext ctx, String sql, ErrorArg arg) {
		ctx.error = arg.exception.getClass().getName() + ": " + arg.message + (sql == null ? "" : " [" + sql + "]");
	}
}
