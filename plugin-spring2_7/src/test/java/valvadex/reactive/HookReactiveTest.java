/*
 * Tests HookReactive's subscriber wrapper and operator hook with real Reactor publishers. open()
 * starts a transaction and then detaches it from the current thread, so any context seen later
 * must come through the hooks and not from the thread that called open().
 */
package valvadex.reactive;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

class HookReactiveTest {
    static TraceContext open(String name) {
        TraceContext ctx = TxTrace.startTx(name);
        TraceContextManager.detach();
        return ctx;
    }

    @Test
    void endsTxOnCompleteAndOnError() {
        TraceContext ok = open("complete");
        // Mono.empty completes at once; the wrapper must close the context and unregister its
        // txid.
        HookReactive.traceSubscriber(Mono.empty(), ok).block();
        assertTrue(ok.closed);
        assertNull(TraceContextManager.getContext(ok.txid));

        TraceContext bad = open("error");
        Mono<Void> failing = HookReactive.traceSubscriber(Mono.error(new IllegalStateException("boom")), bad);
        // The error still reaches block(), and the context keeps its message.
        assertThrows(IllegalStateException.class, failing::block);
        assertTrue(bad.closed);
        assertTrue(bad.error.contains("boom"));
    }

    @Test
    void txSeenOnOtherThreads() throws Exception {
        // Installs the operator hook before the chain is built, so publishOn can carry the
        // context.
        HookReactive.hookOperator();
        TraceContext ctx = open("hop");
        AtomicReference<TraceContext> seen = new AtomicReference<>();
        AtomicReference<Thread> on = new AtomicReference<>();
        // publishOn moves doOnNext onto a parallel worker; the test saves the context and thread
        // seen there.
        HookReactive.traceSubscriber(Mono.just(1).publishOn(Schedulers.parallel()).doOnNext(v -> {
            seen.set(TraceContextManager.getLocalContext());
            on.set(Thread.currentThread());
        }).then(), ctx).block();
        assertSame(ctx, seen.get());
        // Confirms that a thread switch really happened, so the assertSame above is not
        // thread-local reuse.
        assertNotSame(Thread.currentThread(), on.get());

        TraceContext task = open("task");
        CompletableFuture<TraceContext> inTask = new CompletableFuture<>();
        // The context is attached only while the task is scheduled; the task runs on the single
        // scheduler after detach, so it must get the context captured at schedule time.
        TraceContextManager.attach(task);
        Schedulers.single().schedule(() -> inTask.complete(TraceContextManager.getLocalContext()));
        TraceContextManager.detach();
        assertSame(task, inTask.get(5, TimeUnit.SECONDS));
        // Ended by hand, because no subscriber wrapper closes this context.
        TxTrace.endTx(task, null);
    }
}
