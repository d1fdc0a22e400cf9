package valvadex.reactive;

import java.util.concurrent.atomic.AtomicBoolean;

import org.reactivestreams.Subscription;

import io.netty.util.concurrent.EventExecutor;
import io.netty.util.internal.ThreadExecutorMap;

import reactor.core.CoreSubscriber;
import reactor.core.Fuseable;
import reactor.core.publisher.Hooks;
import reactor.core.publisher.Mono;
import reactor.core.publisher.Operators;
import reactor.core.scheduler.Schedulers;
import reactor.util.context.Context;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

/**
 * 구독 시점에 붙어 있던 트랜잭션을 그 체인의 signal과 스케줄된 작업에 어느 쓰레드에서든 붙여 준다.
 */
public class HookReactive {
    /**
     * Guards the hook registration so it happens at most once. Later calls return immediately.
     */
    private static final AtomicBoolean hooked = new AtomicBoolean();

    public static void hookOperator() {
        if (!hooked.compareAndSet(false, true))
            return;
        // Publishers that are Fuseable.ScalarCallable are not wrapped. The lifter runs at
        // subscribe time and binds the context attached on that thread. Without one, the
        // subscriber passes through unchanged.
        Hooks.onEachOperator(HookReactive.class.getName(), Operators.liftPublisher(p -> !(p instanceof Fuseable.ScalarCallable), (p, sub) -> {
            TraceContext ctx = TraceContextManager.getLocalContext();
            return ctx == null ? sub : new TxSubscriber<>(sub, ctx);
        }));
        Schedulers.onScheduleHook(HookReactive.class.getName(), task -> {
            TraceContext ctx = TraceContextManager.getLocalContext();
            // A task captures the scheduling thread's context and runs with it attached on the
            // worker thread.
            return ctx == null ? task : () -> with(ctx, task);
        });
    }

    public static Mono<Void> traceSubscriber(Mono<Void> mono, TraceContext ctx) {
        Mono<Void> traced = mono.doOnError(thr -> end(ctx, thr)).doFinally(s -> end(ctx, null));
        return new Mono<Void>() {
            @Override
            public void subscribe(CoreSubscriber<? super Void> actual) {
                // Attaching ctx around subscribe makes the operator hook wrap every subscriber in
                // this chain with ctx.
                with(ctx, () -> traced.subscribe(actual));
            }
        };
    }

    // On a Netty event loop the end runs after the current task, so the doFinally hooks of the same
    // terminal signal (e.g. NettyRoutingFilter's step) are in the record; elsewhere it ends at once.
    static void end(TraceContext ctx, Throwable thr) {
        EventExecutor loop = ThreadExecutorMap.currentExecutor();
        if (loop == null)
            TxTrace.endTx(ctx, thr);
        else
            loop.execute(() -> TxTrace.endTx(ctx, thr));
    }

    // ctx를 이 쓰레드에 붙여 r을 실행하고 원래 것으로 되돌린다.
    static void with(TraceContext ctx, Runnable r) {
        // A closed context is never attached. If ctx is already on the thread, r runs directly
        // with no restore step.
        if (ctx.closed || ctx == TraceContextManager.getLocalContext()) {
            r.run();
            return;
        }
        // attach returns the previous context. It is restored afterwards, so the thread's own
        // context survives.
        TraceContext prev = TraceContextManager.attach(ctx);
        try {
            r.run();
        } finally {
            if (prev == null)
                TraceContextManager.detach();
            else
                TraceContextManager.attach(prev);
        }
    }

    static class TxSubscriber<T> implements CoreSubscriber<T>, Fuseable.QueueSubscription<T> {
        final CoreSubscriber<? super T> actual;
        final TraceContext ctx;
        Subscription s;

        TxSubscriber(CoreSubscriber<? super T> actual, TraceContext ctx) {
            this.actual = actual;
            this.ctx = ctx;
        }

        @Override
        public Context currentContext() {
            return actual.currentContext();
        }

        @Override
        public void onSubscribe(Subscription s) {
            // Stored before forwarding this downstream, so request and cancel from downstream
            // already see it.
            this.s = s;
            with(ctx, () -> actual.onSubscribe(this));
        }

        @Override
        public void onNext(T t) {
            with(ctx, () -> actual.onNext(t));
        }

        @Override
        public void onError(Throwable t) {
            with(ctx, () -> actual.onError(t));
        }

        @Override
        public void onComplete() {
            with(ctx, actual::onComplete);
        }

        @Override
        public void request(long n) {
            with(ctx, () -> s.request(n));
        }

        @Override
        public void cancel() {
            s.cancel();
        }

        // fusion off: a fuseable downstream takes this for a queue subscription and gets plain signals
        @Override
        public int requestFusion(int mode) {
            return Fuseable.NONE;
        }

        @Override
        public T poll() {
            return null;
        }

        @Override
        public int size() {
            return 0;
        }

        @Override
        public boolean isEmpty() {
            return true;
        }

        @Override
        public void clear() {
        }
    }
}
