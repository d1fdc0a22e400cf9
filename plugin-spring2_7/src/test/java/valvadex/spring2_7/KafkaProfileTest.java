/*
 * Checks that KafkaProfile's header writer and reader agree, and how the reader handles a
 * traceparent header on its own. Multi-transaction tracing is switched on once for the class
 * through static config. The first test writes headers from an attached sender context and reads
 * them into a fresh one; the second reads hand-built headers with a system property set for that
 * one call.
 */
package valvadex.spring2_7;

import static org.junit.jupiter.api.Assertions.*;

import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MessageStep;
import valvadex.util.HashUtil;

class KafkaProfileTest {
    @BeforeAll
    static void mtraceOn() {
        ConfMTrace.mtrace_enabled = true;
        ConfMTrace.stat_mtrace_enabled = true;
    }

    @Test
    void recvReadsBackWhatSendWrites() {
        TraceContext sender = new TraceContext();
        sender.txid = 11;
        sender.mtid = 22;
        sender.service_name = "/orders";
        Headers headers = new RecordHeaders();
        // sendKafkaHeader reads the thread's local context, so the sender is attached only around
        // the call.
        TraceContextManager.attach(sender);
        long stepId = KafkaProfile.sendKafkaHeader(headers);
        TraceContextManager.detach();

        TraceContext recv = new TraceContext();
        KafkaProfile.recvKafkaHeader(recv, "orders", headers);
        // The receiver gets the sender's mtid, its txid as caller, the step id sendKafkaHeader
        // returned, the process id, and a hash of the sender's service name.
        assertNotEquals(0, stepId);
        assertEquals(22, recv.mtid);
        assertEquals(11, recv.mcaller_txid);
        assertEquals(stepId, recv.mcaller_stepId);
        assertEquals(TraceContext.transferPOID(), recv.mcaller_poid);
        assertEquals(HashUtil.hash("/orders"), recv.mcaller_url);
        // Header profiling is off here, so nothing is added to the receiver's profile.
        assertTrue(recv.profile.isEmpty());
    }

    @Test
    void headerProfileWhenEnabledAndTraceparentAlone() {
        Headers headers = new RecordHeaders()
                .add("traceparent", "00-0000000000000001000000000000002a-0000000000000003-01".getBytes())
                .add("authorization", "secret".getBytes());
        TraceContext recv = new TraceContext();
        // Set only around the call and cleared in finally, so other tests run with it off.
        System.setProperty("trace_kafka_header_enabled", "true");
        try {
            KafkaProfile.recvKafkaHeader(recv, "orders", headers);
        } finally {
            System.clearProperty("trace_kafka_header_enabled");
        }
        // With only traceparent present, mtid and caller step come from its trace id and parent
        // id, 42 and 3 here, while caller txid stays 0.
        assertEquals(42, recv.mtid);
        assertEquals(3, recv.mcaller_stepId);
        assertEquals(0, recv.mcaller_txid);
        // The headers are recorded as the first profile step, a message step whose text is
        // KAFKA-HEADERS.
        MessageStep step = (MessageStep) recv.profile.get(0);
        assertEquals("KAFKA-HEADERS", DataTextAgent.MESSAGE.get(step.hash));
        assertTrue(step.desc.contains("traceparent=00-0000000000000001000000000000002a-0000000000000003-01\n"));
        // Each header is written as name=value followed by a newline, with the authorization value
        // replaced by #.
        assertTrue(step.desc.contains("authorization=#\n"));
    }
}
