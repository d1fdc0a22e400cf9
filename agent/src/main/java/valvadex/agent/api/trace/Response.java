/*
 * The response view kept on a context; TxTrace.endTx reads its status at the end.
 */
package valvadex.agent.api.trace;

public interface Response {
	int getStatus();

	String getHeader(String key);

	boolean setNewClientCookie(long wclientid);

	boolean sendRedirect(String url);

	boolean sendMessage(String message);

	boolean sendHtml(String html);
}
