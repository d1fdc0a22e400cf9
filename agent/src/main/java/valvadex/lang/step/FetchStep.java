package valvadex.lang.step;

/**
 * JDBC ResultSet이 닫힐 때 남기는 fetch 건수.
 */
public class FetchStep extends Step {
	public int fetch;
	public int elapsed;
}
