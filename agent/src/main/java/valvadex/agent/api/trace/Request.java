/*
 * The web-request view the tracer reads; TxTrace.startHttpTx takes the URI, method, remote address
 * and caller headers from it.
 */
package valvadex.agent.api.trace;

import java.util.Enumeration;

public interface Request {
	Enumeration getHeaderNames();

	Enumeration getParameterNames();

	String getHeader(String key);

	String getParameter(String key);

	String getRequestURI();

	StringBuffer getRequestURL();

	String getMethod();

	String getQueryString();

	String getContentType();

	String getRemoteAddr();

	void setCharacterEncoding(String enc);

	boolean isSupportAttr();

	Object getAttribute(String key);

	void setAttribute(String key, Object value);
}
