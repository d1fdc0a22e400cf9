/*
 * Adapts a reactor-netty server request to the agent's Request interface, reading headers, method,
 * path and remote address live from the wrapped request. The query string is split into a
 * parameter map once, in the constructor, so getParameter only reads that map. Attributes live in
 * a static map shared by all instances, keyed by request ID.
 */
package valvadex.http.reactor;

import java.net.InetSocketAddress;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import reactor.netty.http.server.HttpServerRequest;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.Request;
import valvadex.agent.api.util.EmptyEnumeration;
import valvadex.agent.api.util.IteratorEnumeration;
import valvadex.util.StringKeyLinkedMap;

public class RequestReact implements Request {

	HttpServerRequest req;
	String queryString;
	Map<String, String> params;

	public RequestReact(HttpServerRequest req) {
		this.req = req;
		String uri = this.req.uri();
		int queryIndex = uri.indexOf("?");
		queryString = null;
		if (queryIndex > 0) {
			queryString = uri.substring(queryIndex + 1);
		}
		try {
			// params is still null at this point in the constructor, so the parse runs whenever a
			// query string exists.
			if (queryString != null && (this.params == null || this.params.size() == 0)) {
				Map<String, String> map = new HashMap<String, String>();
				char[] chars = queryString.toCharArray();
				StringBuilder sb = new StringBuilder();
				// key : true... val : false
				boolean isKey = true;
				String key = null;
				String val = null;
				// Each '=' or '&' closes the current token and flips between key and value; for
				// "a=1&b=2" this yields key "a", then value "1" stored under it, then key "b",
				// with "2" still in the builder when the loop ends.
				for (int i = 0; i < chars.length; i++) {
					switch (chars[i]) {
					case '=':
					case '&':
						if (isKey) {
							key = sb.toString();
							sb = new StringBuilder();
						} else {
							val = sb.toString();
							sb = new StringBuilder();
							map.put(key, val);
						}
						isKey = !isKey;
						break;
					default:
						sb.append(chars[i]);
						break;
					}
				}
				// A trailing value has no closing separator, so it is flushed here; in the example
				// above this stores b=2.
				if (!isKey) {
					val = sb.toString();
					if (key != null && val != null)
						map.put(key, val);
				}
				params = map;
			}

		} catch (Throwable t) {
			// errorCount is static, so at most ten parse failures are logged across all instances.
			if (errorCount-- > 0) {
				Logger.println("spring-boot-2.7", "queryString parsing error", t);
			}
		}
	}

	@Override
	public Enumeration getHeaderNames() {
		Set<String> names = req.requestHeaders().names();
		return new IteratorEnumeration(names.iterator());
	}

	@Override
	public Enumeration getParameterNames() {
		if (params == null) {
			return new EmptyEnumeration();
		}
		return new IteratorEnumeration(params.keySet().iterator());
	}

	@Override
	public String getHeader(String key) {
		return req.requestHeaders().get(key);
	}

	@Override
	public String getParameter(String key) {
		if (params != null)
			return params.get(key);
		return null;
	}

	@Override
	public String getRequestURI() {
		// reactor-netty's path() has no leading slash, so one is prepended: path "api/users" gives
		// "/api/users".
		return new StringBuilder("/").append(req.path()).toString();
	}

	@Override
	public StringBuffer getRequestURL() {
		return new StringBuffer(req.scheme()).append("://").append(req.hostName()).append(':').append(req.hostPort()).append('/').append(req.path());
	}

	@Override
	public String getMethod() {
		return req.method().name();
	}

	@Override
	public String getQueryString() {
		return queryString;
	}

	@Override
	public String getContentType() {
		return getHeader("Content-Type");
	}

	@Override
	public String getRemoteAddr() {
		InetSocketAddress addr = req.remoteAddress();
		return addr == null ? "0.0.0.0" : addr.getAddress().getHostAddress();
	}

	@Override
	public void setCharacterEncoding(String enc) {
	}

	public boolean isSupportAttr() {
		return false;
	}

	/**
	 * Without a request ID there is no key to store attributes under, so null is returned;
	 * otherwise the per-ID map comes from reqmap.
	 */
	public Object getAttribute(String key) {
		String reqid = req.requestId();
		if (reqid != null)
			return reqmap.intern(reqid).get(key);

		return null;
	}

	public void setAttribute(String key, Object value) {
		String reqid = req.requestId();
		if (reqid != null)
			reqmap.intern(reqid).put(key,value);
	}

	static int errorCount = 10;

	static StringKeyLinkedMap<Map<String,Object>> reqmap = new StringKeyLinkedMap<Map<String,Object>>() {
		@Override
		protected Map<String, Object> create(String key) {
			return new HashMap<String,Object>();
		}}.setMax(500);
}
