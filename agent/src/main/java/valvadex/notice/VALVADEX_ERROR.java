package valvadex.notice;

public class VALVADEX_ERROR extends Throwable {
	public static final VALVADEX_ERROR slow_sql = new VALVADEX_ERROR("SLOW_SQL: sql time exceeded trace_error_sql_time_max");

	private VALVADEX_ERROR(String message) {
		super(message, null, false, false);
	}
}
