package valvadex.lang.step;

public class HttpcStep extends Step {
	public String driver;
	public String host;
	public int port;
	public String url;
	public int status;
	public String reason;
	public String error;
	public int elapsed;
	public long stepId;
}
