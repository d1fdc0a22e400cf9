/*
 * Describes one outgoing HTTP call; TxHttpC.endHttpCall copies it into an HttpcStep.
 */
package valvadex.agent.api.trace;

public class HttpCallSpec {
	public String driver;
	public String host;
	public int port;
	public String url;
	public String parameter;
	public long stepId;
}
