/*
 * Adapts a reactive ServerHttpRequest and its ServerWebExchange to the agent's Request interface,
 * so tracing code can read headers, query parameters, URL parts and client address through that
 * interface. Headers and query parameters are fetched on first use and cached in fields.
 * Attributes are read from and written to the exchange's attribute map.
 */
package valvadex.spring2_7;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.http.HttpHeaders;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.util.MultiValueMap;
import org.springframework.web.server.ServerWebExchange;

import valvadex.agent.api.trace.Request;
import valvadex.agent.api.util.IteratorEnumeration;

public class RequestW implements Request {

    /**
     * Set once in the constructor; every header, parameter and URL lookup goes through it.
     */
    ServerHttpRequest req;
    private ServerWebExchange exchange;
    /**
     * Query parameters, filled on first use by prepareParameter. A value already set is never
     * replaced.
     */
    protected MultiValueMap<String, String> params;

    public RequestW(ServerHttpRequest req, ServerWebExchange exchange) {
        this.req = req;

        this.exchange = exchange;
    }


    @Override
    public Enumeration getHeaderNames() {
        // Builds a fresh enumeration over the request's header key set on each call.
        Set<String> names = req.getHeaders().keySet();

        return new IteratorEnumeration(names.iterator());
    }

    @Override
    public Enumeration getParameterNames() {
        // Parameters must be prepared first, because params is null until prepareParameter runs.
        prepareParameter();

        return new IteratorEnumeration(params.keySet().iterator());
    }

    /**
     * Repeated calls do no extra work, because the query map is taken once and reused. If the
     * request returns no map, an inert placeholder is installed so later lookups do not hit a null
     * field.
     */
    protected void prepareParameter() {
        if (params == null)
            params = req.getQueryParams();

        if (params == null) {
            // Placeholder whose writes do nothing and whose lookups return null or 0, so
            // getParameter yields null for every key.
            params = new MultiValueMap<String, String>() {
                @Override
                public int size() {
                    return 0;
                }

                @Override
                public boolean isEmpty() {
                    return false;
                }

                @Override
                public boolean containsKey(Object key) {
                    return false;
                }

                @Override
                public boolean containsValue(Object value) {
                    return false;
                }

                @Override
                public List<String> get(Object key) {
                    return null;
                }

                @Override
                public List<String> put(String key, List<String> value) {
                    return null;
                }

                @Override
                public List<String> remove(Object key) {
                    return null;
                }

                public void putAll(Map<? extends String, ? extends List<String>> map) {

                }

                @Override
                public void clear() {

                }

                @Override
                public Set<String> keySet() {
                    return null;
                }

                @Override
                public Collection<List<String>> values() {
                    return null;
                }

                @Override
                public Set<Entry<String, List<String>>> entrySet() {
                    return null;
                }

                @Override
                public void add(String key, String value) {

                }

                @Override
                public void addAll(MultiValueMap<String, String> values) {

                }

                @Override
                public void addAll(String key, List<? extends String> values) {

                }

                @Override
                public String getFirst(String key) {
                    return null;
                }

                @Override
                public void set(String key, String value) {

                }

                @Override
                public void setAll(Map<String, String> values) {

                }

                @Override
                public Map<String, String> toSingleValueMap() {
                    return null;
                }

            };
        }
    }

    /**
     * Cached on the first getHeader call.
     */
    HttpHeaders headers;

    @Override
    public String getHeader(String key) {
        if (headers == null)
            headers = req.getHeaders();

        // Only the first of several values for a header is returned. A missing or empty list gives
        // null.
        java.util.List<String> h = headers.get(key);

        if (h == null || h.size() == 0)
            return null;

        return h.get(0);
    }

    @Override
    public String getParameter(String key) {
        prepareParameter();

        // Same first-value rule as getHeader, applied only to query parameters; request bodies are
        // not read.
        java.util.List<String> h = params.get(key);
        if (h == null || h.size() == 0)
            return null;

        return h.get(0);
    }

    @Override
    public String getRequestURI() {
        // Path only, as decoded by URI.getPath, with no query string.
        return req.getURI().getPath();
    }

    @Override
    public StringBuffer getRequestURL() {
        java.net.URI uri = req.getURI();
        return new StringBuffer(uri.getScheme()).append("://").append(uri.getRawAuthority()).append(uri.getRawPath());
    }

    @Override
    public String getMethod() {
        return req.getMethod().name();
    }

    @Override
    public String getQueryString() {
        return req.getURI().getQuery();
    }

    @Override
    public String getContentType() {
        return getHeader("Content-Type");
    }

    @Override
    public String getRemoteAddr() {
        InetSocketAddress addr = req.getRemoteAddress();

        return addr == null ? "0.0.0.0" : addr.getAddress().getHostAddress();
    }

    /**
     * Ignored; no encoding is applied to this request.
     */
    @Override
    public void setCharacterEncoding(String enc) {
    }

    /**
     * True because attributes are backed by the exchange.
     */
    @Override
    public boolean isSupportAttr() {
        return true;
    }

    @Override
    public Object getAttribute(String key) {
        // Attributes live on the ServerWebExchange, so values set through one wrapper are visible
        // to other code holding the same exchange.
        return exchange.getAttribute(key);
    }

    @Override
    public void setAttribute(String key, Object value) {
        exchange.getAttributes().put(key, value);
    }

}
