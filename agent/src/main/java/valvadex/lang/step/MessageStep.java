package valvadex.lang.step;

public class MessageStep extends Step {
	public int hash;
	public String desc;
}
