package valvadex.agent.trace;

/**
 * JDBC ResultSet에 붙는 __resultstat__ : 속한 트랜잭션과 지금까지 fetch한 건수.
 */
public class ResultStat {
	public final TraceContext ctx;
	public final int start_time;
	public int fetch;
	public boolean closed;

	public ResultStat(TraceContext ctx) {
		this.ctx = ctx;
		// ms since transaction start, not wall-clock time.
		this.start_time = ctx.getElapsedTime();
	}
}
