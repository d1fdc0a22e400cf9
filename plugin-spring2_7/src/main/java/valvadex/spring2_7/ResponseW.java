/*
 * Wraps a reactive ServerHttpResponse as the agent's Response and ResponseHeaders, exposing only
 * status and header reads. The redirect, message, HTML and cookie operations are declined by
 * returning false.
 */
package valvadex.spring2_7;

import java.util.Enumeration;
import java.util.Set;

import org.springframework.http.server.reactive.ServerHttpResponse;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.Response;
import valvadex.agent.api.trace.ResponseHeaders;
import valvadex.agent.api.util.IteratorEnumeration;

public class ResponseW implements Response, ResponseHeaders {

    /**
     * Shared cap on status error logs. Logging happens while it is above 0, so at most 10 failures
     * are reported.
     */
    private static int logCount = 10;
    private ServerHttpResponse resp;

    public ResponseW(ServerHttpResponse resp) {
        this.resp = resp;
    }

    @Override
    public int getStatus() {
        try {
            // Any failure while reading the status, including a null status code, is logged and
            // reported as 0.
            return resp.getStatusCode().value();
        } catch (Throwable t) {
            if (logCount-- > 0)
                Logger.println("Spring Boot 2.7..x", "invalid spring-boot plugin version: " + t.toString());
            return 0;
        }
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
    public String getHeader(String key) {
        // Returns only the first value of a header, or null when it is missing.
        return resp.getHeaders().getFirst(key);
    }

    @Override
    public boolean setNewClientCookie(long wclientid) {
        return false;
    }

    /**
     * Returns null instead of throwing when the header map cannot be read.
     */
    public Enumeration getResponseHeaderNames() {
        try {
            Set<String> names = resp.getHeaders().keySet();
            return new IteratorEnumeration(names.iterator());
        } catch (Throwable t) {
            Logger.println("HttpBody", 30, "ResponseW.getResponseHeaderNames error " + t);
            return null;
        }
    }

}
