/*
 * Checks RequestReact's query string parsing using a JDK dynamic proxy of HttpServerRequest that
 * answers only uri().
 */
package valvadex.http.reactor;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import reactor.netty.http.server.HttpServerRequest;

class RequestReactTest {
	static RequestReact request(String uri) {
		// Every method other than uri() returns null, so only behavior derived from the URI is
		// tested.
		return new RequestReact((HttpServerRequest) Proxy.newProxyInstance(HttpServerRequest.class.getClassLoader(),
				new Class<?>[] { HttpServerRequest.class }, (p, m, a) -> m.getName().equals("uri") ? uri : null));
	}

	@Test
	void parsesQueryString() {
		// The query splits on & and then on =, giving id=7 and name=kim.
		RequestReact r = request("/items?id=7&name=kim");
		assertEquals("id=7&name=kim", r.getQueryString());
		assertEquals("7", r.getParameter("id"));
		assertEquals("kim", r.getParameter("name"));
		assertEquals(new HashSet<>(Arrays.asList("id", "name")), new HashSet<>(Collections.list(r.getParameterNames())));
	}

	@Test
	void noQueryStringNoParameters() {
		RequestReact r = request("/items");
		// With no question mark, the query string is null and there are no parameters.
		assertNull(r.getQueryString());
		assertNull(r.getParameter("id"));
		assertFalse(r.getParameterNames().hasMoreElements());
	}
}
