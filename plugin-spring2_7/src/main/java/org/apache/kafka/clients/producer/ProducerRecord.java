/*
 * Woven into Kafka's ProducerRecord so that the six-argument constructor records the creating
 * thread's transaction ids and a reserved step id, letting a send() on any thread link back to the
 * transaction that built the record.
 */
package org.apache.kafka.clients.producer;

import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.Headers;

import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

// 레코드를 만든 쓰레드의 트랜잭션을 기억해 다른 쓰레드의 send()가 이어 받게 한다.
@Weaving
public abstract class ProducerRecord<K, V> {
    /**
     * All three fields stay zero when the creating thread has no active transaction.
     */
    long txid;
    long mtid;
    long stepId;

    public ProducerRecord(String topic, Integer partition, Long timestamp, K key, V value, Iterable<Header> headers) {
        TraceContext ctx = TraceContextManager.getLocalContext();
        if (ctx != null) {
            txid = ctx.txid;
            mtid = ctx.mtid;
            // The step id is taken when the record is built, not at send time, so it belongs to
            // the creator's transaction.
            stepId = TraceContext.getNextCallerStepId();
        }
    }

    public abstract String topic();

    public abstract Headers headers();
}
