/*
 * Adapts a reactor-netty server response to the agent's Response and ResponseHeaders interfaces,
 * exposing status and headers read-only, while every send or cookie operation declines by
 * returning false.
 */
package valvadex.http.reactor;

import java.util.Enumeration;
import java.util.Set;

import reactor.netty.http.server.HttpServerResponse;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.Response;
import valvadex.agent.api.trace.ResponseHeaders;
import valvadex.agent.api.util.IteratorEnumeration;

public class ResponseReact implements Response, ResponseHeaders {

	private HttpServerResponse resp;

	public ResponseReact(HttpServerResponse resp) {
		this.resp = resp;
	}

	public int getStatus() {
		try {
			// A failing status lookup is reported as 0 rather than thrown.
			return resp.status().code();
		} catch(Throwable e) {
			return 0;
		}
	}

	public String getHeader(String key) {
		return resp.responseHeaders().get(key);
	}

	/**
	 * Returning false tells the caller that no cookie was written.
	 */
	@Override
	public boolean setNewClientCookie(long wclientid) {
		return false;
	}

	@Override
	public boolean sendRedirect(String url) {
		return false;
	}

	@Override
	public boolean sendMessage(String message) {
		return false;
	}

	@Override
	public boolean sendHtml(String html) {
		return false;
	}

    @Override
    public Enumeration getResponseHeaderNames() {
        try {
        	Set<String> names = resp.responseHeaders().names();
            return new IteratorEnumeration(names.iterator());
        } catch (Throwable t) {
            Logger.println("HttpBody", 30, "ResponseReact.getResponseHeaderNames error " + t);
            // On failure callers receive null, not an empty enumeration.
            return null;
        }
    }

}
