/*
 * Adapts Spring's reactive ServerHttpResponse to the agent's Response and ResponseHeaders
 * interfaces, reading status and headers and declining every write operation by returning false.
 */
package valvadex.http.undertow;

import java.util.Enumeration;
import java.util.Set;

import org.springframework.http.server.reactive.ServerHttpResponse;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.Response;
import valvadex.agent.api.trace.ResponseHeaders;
import valvadex.agent.api.util.IteratorEnumeration;

public class ResponseUndertow implements Response, ResponseHeaders {

    private ServerHttpResponse resp;

    public ResponseUndertow(ServerHttpResponse resp) {
        this.resp = resp;
    }

    @Override
    public int getStatus() {
        try {
            // getStatusCode() is null until a status is set, and the resulting exception is caught
            // so 0 is returned instead.
            return resp.getStatusCode().value();
        } catch(Throwable e) {
            return 0;
        }
    }

    @Override
    public String getHeader(String key) {
        // For a header with several values only the first is returned.
        return resp.getHeaders().getFirst(key);
    }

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
            Set<String> names = resp.getHeaders().keySet();
            return new IteratorEnumeration(names.iterator());
        } catch (Throwable t) {
            Logger.println("HttpBody", 30, "ResponseUndertow.getResponseHeaderNames error " + t);
            // Failures yield null rather than an empty enumeration.
            return null;
        }
    }
}
