/*
 * Traces Kafka producer sends as outbound call steps. For a record that carries a caller
 * transaction id, the send also runs in its own transaction. send() opens that transaction, wraps
 * the callback and the returned future, and records the call step around OriginMethod.call(). The
 * callback and the return from send() share a counter that decides which of them ends the
 * transaction. The returned future ends it again on get or cancel.
 */
package org.apache.kafka.clients.producer;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.kafka.common.header.Headers;

import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.spring2_7.KafkaProfile;

@Weaving
public abstract class KafkaProducer<K, V> implements Producer<K, V> {
    /**
     * Wraps a send's future and ends the send's transaction on cancel or get, then clears its
     * context reference.
     */
    public static class MyFuture implements Future<RecordMetadata> {
        Future<RecordMetadata> out;
        TraceContext sCtx;

        public MyFuture(Future<RecordMetadata> out, TraceContext sCtx) {
            this.out = out;
            this.sCtx = sCtx;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            try {
                return out.cancel(mayInterruptIfRunning);
            } finally {
                TxTrace.endTx(sCtx, null);
                sCtx = null;
            }
        }

        @Override
        public boolean isCancelled() {
            return out.isCancelled();
        }

        @Override
        public boolean isDone() {
            return out.isDone();
        }

        @Override
        public RecordMetadata get() throws InterruptedException, ExecutionException {
            // endTx runs in finally, so the transaction ends even when get throws or times out.
            try {
                return out.get();
            } finally {
                TxTrace.endTx(sCtx, null);
                sCtx = null;
            }
        }

        @Override
        public RecordMetadata get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            try {
                return out.get(timeout, unit);
            } finally {
                TxTrace.endTx(sCtx, null);
                sCtx = null;
            }
        }
    }

    public Future<RecordMetadata> send(ProducerRecord<K, V> record, Callback callback) {
        TraceContext sCtx = null;
        // the transaction ends when both send() has returned and the send has completed
        AtomicInteger toEnd = new AtomicInteger(2);
        // Only records with a non-zero txid open a transaction, named after the topic and linked
        // to the caller through the record's mtid, txid and stepId.
        if (record.txid != 0) {
            sCtx = TxTrace.startTx("[reactor-kafka-scheduler] " + record.topic());
            if (sCtx != null) {
                sCtx.mtid = record.mtid;
                sCtx.mcaller_txid = record.txid;
                sCtx.mcaller_stepId = record.stepId;
                TraceContext tx = sCtx;
                Callback cb = callback;
                // Each path decrements the shared counter, and whichever reaches zero ends the
                // transaction. For example, if the callback fires first it takes 2 to 1, and the
                // return then takes 1 to 0. The caller's own callback still runs after the count
                // step.
                callback = (metadata, e) -> {
                    if (toEnd.decrementAndGet() == 0)
                        TxTrace.endTx(tx, null);
                    if (cb != null)
                        cb.onCompletion(metadata, e);
                };
            }
        }
        Headers header = record.headers();
        String topic = record.topic();
        HttpCallSpec spec = new HttpCallSpec();
        spec.driver = ConfTrace.trace_kafka_name_producer;
        spec.host = "";
        spec.port = 0;
        spec.url = topic;
        // The call step id comes from KafkaProfile.sendKafkaHeader applied to the record's
        // headers.
        spec.stepId = KafkaProfile.sendKafkaHeader(header);
        HttpcContext ctx = TxHttpC.startHttpCall(spec);
        Future<RecordMetadata> out = null;
        try {
            out = OriginMethod.call();
            if (sCtx != null) {
                out = new MyFuture(out, sCtx);
            }
            return out;
        } finally {

            TxHttpC.endHttpCall(ctx, 0, null, null);
            // If OriginMethod.call() threw, out is null and the transaction ends at once without
            // touching the counter. If the callback has not fired yet, the context is only
            // detached from this thread and stays open for the callback.
            if (out == null || toEnd.decrementAndGet() == 0)
                TxTrace.endTx(sCtx, null);
            else if (sCtx != null)
                TraceContextManager.detach();
        }
    }
}
