/*
 * Decorates a Spring reactive request so that reading its body goes through ReactiveBodyCapture,
 * passing the request's Content-Type and Content-Encoding so that capture can skip disallowed or
 * compressed bodies.
 */
package valvadex.reactive;

import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.MediaType;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpRequestDecorator;

import reactor.core.publisher.Flux;

import valvadex.agent.Logger;
import valvadex.agent.trace.TraceContext;

public class RequestBodyWrapper extends ServerHttpRequestDecorator {
    private final TraceContext ctx;

    public RequestBodyWrapper(ServerHttpRequest delegate, TraceContext ctx) {
        super(delegate);
        this.ctx = ctx;
    }

    @Override
    public Flux<DataBuffer> getBody() {
        String contentType = null;
        // getContentType parses the header and can throw on a malformed value; the body is then
        // still passed to capture, with a null content type.
        try {
            MediaType mediaType = getHeaders().getContentType();
            if (mediaType != null) {
                contentType = mediaType.toString();
            }
        } catch (Throwable t) {
            Logger.println("HttpBody", 30, "RequestBodyWrapper.getBody contentType error " + t);
        }
        String contentEncoding = getHeaders().getFirst("Content-Encoding");
        return ReactiveBodyCapture.captureRequestBody(super.getBody(), ctx, contentType, contentEncoding);
    }
}
