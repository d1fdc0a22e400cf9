/*
 * Tests ReactiveBodyCapture with body capture on and a 5-byte cap, set once for the class through
 * static config fields. Bodies are single-buffer Fluxes and each test uses a fresh TraceContext; a
 * call that should not capture is detected by the method returning the very Flux it was given.
 */
package valvadex.reactive;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DefaultDataBufferFactory;

import reactor.core.publisher.Flux;

import valvadex.agent.conf.ConfTrace;
import valvadex.agent.trace.TraceContext;

class ReactiveBodyCaptureTest {
    @BeforeAll
    static void bodyOn() {
        // The static config stays changed for the rest of the JVM run.
        ConfTrace.trace_webflux_http_body_enabled = true;
        ConfTrace.trace_http_body_max_size = 5;
    }

    static Flux<DataBuffer> body(String s) {
        return Flux.just(DefaultDataBufferFactory.sharedInstance.wrap(s.getBytes()));
    }

    @Test
    void requestBodyUpToMaxOncePerTx() {
        TraceContext ctx = new TraceContext();
        ReactiveBodyCapture.captureRequestBody(body("hello world"), ctx, "application/json", null).blockLast();
        // "hello world" is 11 bytes and is cut to its first 5, "hello", with the limit flag set.
        assertEquals("hello", ctx.requestBodyBuffer.toString());
        assertTrue(ctx.requestBodyBuffer.isLimitReached());

        Flux<DataBuffer> again = body("again");
        // A second call on the same context returns its input untouched, because the request body
        // was already captured.
        assertSame(again, ReactiveBodyCapture.captureRequestBody(again, ctx, "application/json", null));
    }

    @Test
    void skipsGzipAndDisallowedContentTypes() {
        TraceContext ctx = new TraceContext();
        Flux<DataBuffer> b = body("x");
        // Gzip encoding is skipped even for text/plain, and image/png is skipped by content type;
        // neither creates a buffer.
        assertSame(b, ReactiveBodyCapture.captureRequestBody(b, ctx, "text/plain", "gzip"));
        assertSame(b, ReactiveBodyCapture.captureRequestBody(b, ctx, "image/png", null));
        assertNull(ctx.requestBodyBuffer);
    }

    @Test
    void responseBodyOncePerTx() {
        TraceContext ctx = new TraceContext();
        // The result is wrapped in Flux so it can be blocked on; "hi" fits under the 5-byte cap.
        Flux.from(ReactiveBodyCapture.captureResponseBody(body("hi"), ctx)).blockLast();
        assertEquals("hi", ctx.responseBodyBuffer.toString());

        Flux<DataBuffer> again = body("again");
        assertSame(again, ReactiveBodyCapture.captureResponseBody(again, ctx));
    }
}
