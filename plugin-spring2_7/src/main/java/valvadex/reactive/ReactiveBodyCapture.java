/*
 * Copies HTTP request and response body bytes into BodyBuffer objects attached to a TraceContext
 * while the reactive stream passes through, without altering the data delivered downstream. Each
 * method checks the feature flag and its skip conditions first, then stores a new buffer on the
 * context and returns the stream with a doOnNext tap that appends each chunk. The context fields
 * act as guards, so each request or response body is captured at most once per context; the
 * request buffer is also marked complete when its stream completes or fails.
 */
package valvadex.reactive;

import java.nio.ByteBuffer;
import java.util.function.Consumer;

import org.reactivestreams.Publisher;
import org.springframework.core.io.buffer.DataBuffer;

import reactor.core.publisher.Flux;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.body.BodyBuffer;
import valvadex.agent.trace.body.ContentTypeChecker;

/**
 * Reactive(Flux/Mono) 스트림에서 DataBuffer를 tap하여 바디를 수집하는 공통 로직.
 */
public class ReactiveBodyCapture {

    /**
     * Request body 수집: body Flux의 DataBuffer를 doOnNext로 tap
     */
    public static Flux<DataBuffer> captureRequestBody(Flux<DataBuffer> body, final TraceContext ctx,
                                                      String contentType, String contentEncoding) {
        // With the feature off the body is returned untouched, before the null check, so nothing
        // is logged.
        if (!ConfTrace.trace_webflux_http_body_enabled) {
            return body;
        }
        // A null body stays null and no capture is set up.
        if (body == null) {
            if (ConfTrace.debug_http_body_enabled) {
                Logger.println("HttpBody", "captureReqBody skip body=null txid=" + ctx.txid);
            }
            return null;
        }
        if (!ContentTypeChecker.checkAllowed(contentType)) {
            if (ConfTrace.debug_http_body_enabled) {
                Logger.println("HttpBody", "captureReqBody skip contentType=" + contentType + " txid=" + ctx.txid);
            }
            return body;
        }
        // Compressed bodies are skipped because the tap would only see encoded bytes; the test is
        // a substring match, so "x-gzip" also counts.
        if (contentEncoding != null && (contentEncoding.contains("gzip") || contentEncoding.contains("deflate"))) {
            if (ConfTrace.debug_http_body_enabled) {
                Logger.println("HttpBody", "captureReqBody skip encoding=" + contentEncoding + " txid=" + ctx.txid);
            }
            return body;
        }
        // A buffer already on the context means an earlier call set up capture, so the stream is
        // passed through without a second tap.
        if (ctx.requestBodyBuffer != null) {
            if (ConfTrace.debug_http_body_enabled) {
                Logger.println("HttpBody", "captureReqBody skip already captured txid=" + ctx.txid);
            }
            return body;
        }

        // The buffer is put on the context now, before any subscriber exists, so it is visible but
        // empty until chunks arrive.
        final BodyBuffer buffer = new BodyBuffer(ConfTrace.trace_http_body_max_size);
        ctx.requestBodyBuffer = buffer;
        if (ConfTrace.debug_http_body_enabled) {
            Logger.println("HttpBody", "captureReqBody start contentType=" + contentType
                + " maxSize=" + ConfTrace.trace_http_body_max_size + " txid=" + ctx.txid);
        }

        return body
            .doOnNext(new Consumer<DataBuffer>() {
                @Override
                public void accept(DataBuffer dataBuffer) {
                    try {
                        int readable = dataBuffer.readableByteCount();
                        // Once the buffer reports its limit, later chunks are no longer copied.
                        if (readable > 0 && !buffer.isLimitReached()) {
                            // asByteBuffer shares the content but has its own position, so reading
                            // it here does not move the DataBuffer's read position and downstream
                            // consumers still get every byte.
                            ByteBuffer nioBuffer = dataBuffer.asByteBuffer();
                            byte[] bytes = new byte[nioBuffer.remaining()];
                            nioBuffer.get(bytes);
                            buffer.append(bytes, 0, bytes.length);
                            if (ConfTrace.debug_http_body_enabled) {
                                Logger.println("HttpBody", "captureReqBody chunk=" + bytes.length
                                    + " total=" + buffer.length() + " txid=" + ctx.txid);
                            }
                        }
                    } catch (Throwable t) {
                        // Errors are only logged, so a copy failure does not propagate into the
                        // stream.
                        Logger.println("HttpBody", 30, "captureReqBody doOnNext error " + t);
                    }
                }
            })
            .doOnComplete(new Runnable() {
                @Override
                public void run() {
                    buffer.markComplete();
                    if (ConfTrace.debug_http_body_enabled) {
                        Logger.println("HttpBody", "captureReqBody complete length=" + buffer.length()
                            + " limitReached=" + buffer.isLimitReached() + " txid=" + ctx.txid);
                    }
                }
            })
            .doOnError(new Consumer<Throwable>() {
                @Override
                public void accept(Throwable t) {
                    // Marking complete on error too leaves the buffer finalized whichever way the
                    // stream ends.
                    buffer.markComplete();
                    if (ConfTrace.debug_http_body_enabled) {
                        Logger.println("HttpBody", "captureReqBody error length=" + buffer.length()
                            + " error=" + t + " txid=" + ctx.txid);
                    }
                }
            });
    }

    /**
     * Response body 수집: 응답 Publisher의 DataBuffer를 doOnNext로 tap
     */
    public static Publisher<DataBuffer> captureResponseBody(Publisher<DataBuffer> body, final TraceContext ctx) {
        if (!ConfTrace.trace_webflux_http_body_enabled) {
            return body;
        }
        if (body == null) {
            if (ConfTrace.debug_http_body_enabled) {
                Logger.println("HttpBody", "captureRespBody skip body=null txid=" + ctx.txid);
            }
            return null;
        }
        // responseOutputWrapped is set just below, so a second call for the same context returns
        // the body without another tap.
        if (ctx.responseOutputWrapped) {
            if (ConfTrace.debug_http_body_enabled) {
                Logger.println("HttpBody", "captureRespBody skip already wrapped txid=" + ctx.txid);
            }
            return body;
        }
        final BodyBuffer buffer = new BodyBuffer(ConfTrace.trace_http_body_max_size);
        ctx.responseBodyBuffer = buffer;
        ctx.responseOutputWrapped = true;
        if (ConfTrace.debug_http_body_enabled) {
            Logger.println("HttpBody", "captureRespBody start maxSize=" + ConfTrace.trace_http_body_max_size
                + " txid=" + ctx.txid);
        }

        // Flux.from adapts any Publisher, including a Mono, so the same tap applies.
        return Flux.from(body)
            .doOnNext(new Consumer<DataBuffer>() {
                @Override
                public void accept(DataBuffer dataBuffer) {
                    try {
                        int readable = dataBuffer.readableByteCount();
                        if (readable > 0 && !buffer.isLimitReached()) {
                            ByteBuffer nioBuffer = dataBuffer.asByteBuffer();
                            byte[] bytes = new byte[nioBuffer.remaining()];
                            nioBuffer.get(bytes);
                            buffer.append(bytes, 0, bytes.length);
                            if (ConfTrace.debug_http_body_enabled) {
                                Logger.println("HttpBody", "captureRespBody chunk=" + bytes.length
                                    + " total=" + buffer.length() + " txid=" + ctx.txid);
                            }
                        }
                    } catch (Throwable t) {
                        // As on the request side, copy failures are only logged and the chunk
                        // still flows downstream.
                        Logger.println("HttpBody", 30, "captureRespBody doOnNext error " + t);
                    }
                }
            });
    }
}
