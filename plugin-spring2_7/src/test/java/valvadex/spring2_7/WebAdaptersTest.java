/*
 * Tests the WebFlux request and response adapters against Spring's mock exchange types, txid
 * lookup on different native requests, and body capture into a printed record. withNative builds a
 * minimal AbstractServerHttpRequest whose native request and headers the test picks, so
 * WebServerUtil.getTxid can be driven down each lookup path. The body test redirects System.out
 * while it ends the transaction, then reads the printed record.
 */
package valvadex.spring2_7;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.HttpCookie;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.server.reactive.AbstractServerHttpRequest;
import org.springframework.http.server.reactive.SslInfo;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.http.server.reactive.MockServerHttpResponse;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.server.MockServerWebExchange;
import org.springframework.util.MultiValueMap;

import reactor.core.publisher.Flux;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.http.undertow.ResponseUndertow;
import valvadex.reactive.RequestBodyWrapper;

class WebAdaptersTest {

	@Test
	void requestResponseAndTxidOverSpringMocks() {
		// The size=2 query is parsed from the URI, and the wtp-tx-exchange header is set even
		// though no native request exists.
		MockServerHttpRequest req = MockServerHttpRequest.get("/orders/7?size=2").header("wtp-tx-exchange", "123").build();
		MockServerWebExchange exchange = MockServerWebExchange.from(req);
		RequestW rw = new RequestW(req, exchange);
		// RequestW stores attributes on the exchange, where exchange.getAttribute reads them back.
		rw.setAttribute("k", "v");
		// The request URI leaves out the query string.
		assertEquals("/orders/7", rw.getRequestURI());
		assertEquals("2", rw.getParameter("size"));
		assertEquals("GET", rw.getMethod());
		assertEquals("v", exchange.getAttribute("k"));
		assertEquals(Collections.singletonList("wtp-tx-exchange"), Collections.list(rw.getHeaderNames()));
		// the mock has no native request: no txid
		assertEquals(0, WebServerUtil.getTxid(req));
		MockHttpServletRequest servletReq = new MockHttpServletRequest();
		// A servlet-style native request: the txid comes from its WTP-TXID attribute, a Long.
		servletReq.setAttribute("WTP-TXID", 123L);
		assertEquals(123, WebServerUtil.getTxid(withNative(servletReq, new HttpHeaders())));
		HttpHeaders h456 = new HttpHeaders();
		h456.set("wtp-tx-exchange", "456");
		// A native request of any other type: the txid is parsed from the wtp-tx-exchange header,
		// 456 here.
		assertEquals(456, WebServerUtil.getTxid(withNative(new Object(), h456)));

		MockServerHttpResponse res = new MockServerHttpResponse();
		res.setStatusCode(HttpStatus.CREATED);
		res.getHeaders().set("X-Id", "9");
		// ResponseW and ResponseUndertow both read the status from the reactive response; CREATED
		// is 201.
		assertEquals(201, new ResponseW(res).getStatus());
		assertEquals(201, new ResponseUndertow(res).getStatus());
		assertEquals("9", new ResponseUndertow(res).getHeader("X-Id"));
		// Header names come from the response's header map.
		assertEquals(Collections.singletonList("X-Id"), Collections.list(new ResponseW(res).getResponseHeaderNames()));
	}

	static AbstractServerHttpRequest withNative(Object nativeRequest, HttpHeaders headers) {
		// URI "/", an empty id, fixed method and empty body; cookies and SSL info are null.
		return new AbstractServerHttpRequest(URI.create("/"), "", headers) {
			public <T> T getNativeRequest() {
				// Unchecked cast: the caller must ask for the type that was passed in.
				return (T) nativeRequest;
			}

			public String getMethodValue() {
				return "GET";
			}

			public Flux<DataBuffer> getBody() {
				return Flux.empty();
			}

			protected MultiValueMap<String, HttpCookie> initCookies() {
				return null;
			}

			protected SslInfo initSslInfo() {
				return null;
			}
		};
	}

	@Test
	void requestBodyWrapperCapturesJsonIntoTheRecord() {
		// Static config stays changed for later tests in the JVM; 2048 bytes easily holds the
		// 8-byte JSON body.
		ConfTrace.trace_webflux_http_body_enabled = true;
		ConfTrace.trace_http_body_max_size = 2048;
		TraceContext ctx = TxTrace.startTx("/orders");
		MockServerHttpRequest req = MockServerHttpRequest.post("/orders").contentType(MediaType.APPLICATION_JSON).body("{\"id\":7}");
		// join() subscribes to the wrapped body and waits, which is what fills the capture buffer.
		DataBufferUtils.join(new RequestBodyWrapper(req, ctx).getBody()).block();

		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// An autoflush stream so endTx's output lands in buf; the original stream is restored in
		// finally even if endTx throws.
		System.setOut(new PrintStream(buf, true));
		try {
			TxTrace.endTx(ctx, null);
		} finally {
			System.setOut(out);
		}
		// The body appears as a step line indented by two spaces; the whole output becomes the
		// failure message.
		assertTrue(buf.toString().contains("\n  [REQUEST-BODY] {\"id\":7}\n"), buf.toString());
	}
}
