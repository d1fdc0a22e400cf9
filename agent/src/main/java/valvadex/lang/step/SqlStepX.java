package valvadex.lang.step;

public class SqlStepX extends Step {
	public int hash;
	public int dbc;
	public int elapsed;
	public int error;
	public String param;
}
