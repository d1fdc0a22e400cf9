/*
 * Copies Kafka record headers into the current trace when a record is received, and writes trace
 * headers onto outgoing records. recvKafkaHeader decodes every header into a string map once, then
 * uses that map twice. It can add a KAFKA-HEADERS message step to the profile. When multi-trace is
 * on, it also moves the caller's trace id, caller step id, POID, caller and spec values and custom
 * trace id into the TraceContext. sendKafkaHeader does the reverse from the thread's local context
 * and returns the caller step id it used, while createId supplies a fresh trace id when none
 * arrived.
 */
package valvadex.spring2_7;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.header.Headers;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MessageStep;
import valvadex.util.HashUtil;
import valvadex.util.KeyGen;
import valvadex.util.StringUtil;

public class KafkaProfile {
    /**
     * Shared budget of error log lines for traceparent parsing. Each failure decrements it and
     * logs while it is still at least 0, so at most 31 failures are logged.
     */
    static int mtraceErrorCount = 30;

    /**
     * Does nothing without a context, or when both the header step and multi-trace are off. The
     * header flag is read from Configure on every call, so it follows configuration changes.
     */
    public static void recvKafkaHeader(TraceContext ctx, String topic, Headers headers) {
        if (ctx == null)
            return;

        Configure conf = Configure.getInstance();
        boolean trace_kafka_header_enabled = conf.getBoolean("trace_kafka_header_enabled", false);

        if (trace_kafka_header_enabled == false && ConfMTrace.mtrace_enabled == false) {
            return;
        }

        Map<String, String> mapHeader = new HashMap<>();

        // Each value is decoded with the platform default charset. A null value becomes the text
        // "null" and a value over 1024 bytes keeps only its first 1024 bytes. A decoding failure
        // stores "byte[n]" with the length read so far, and a repeated key keeps its last value.
        if (headers != null)
            headers.forEach(h -> {
                int len = 0;
                try {
                    byte[] b = h.value();
                    if (b == null) {
                        mapHeader.put(h.key(), "null");
                    } else {
                        len = b.length;
                        if (len > 1024)
                            mapHeader.put(h.key(), new String(b, 0, 1024));
                        else
                            mapHeader.put(h.key(), new String(b));
                    }
                } catch (Exception e) {
                    mapHeader.put(h.key(), "byte[" + len + "]");
                }
            });

        //add kafka header profile
        if (trace_kafka_header_enabled) {
            // The step is stamped with the context's elapsed time at this point, and the
            // KAFKA-HEADERS text is registered with DataTextAgent under the same hash the step
            // carries.
            int start_time = ctx.getElapsedTime();
            int hash = HashUtil.hash("KAFKA-HEADERS");
            DataTextAgent.MESSAGE.add(hash, "KAFKA-HEADERS");
            MessageStep step = new MessageStep();
            step.hash = hash;
            step.start_time = start_time;
            StringBuilder vb = new StringBuilder();
            // Writes one "key=value" line per header in HashMap order. Keys listed in
            // trace_http_header_ignore_keys keep their name but show "#" instead of the value.
            for (String key : mapHeader.keySet()) {
                vb.append(key).append("=");
                if (ConfTrace.trace_http_header_ignore_keys.hasKey(key) == false) {
                    vb.append(StringUtil.limiting(mapHeader.get(key), 1024)).append("\n");
                } else {
                    vb.append("#").append("\n");
                }
            }
            step.desc = vb.toString();
            ctx.profile.add(step);
        }

        //process mtrace data
        if (ConfMTrace.mtrace_enabled) {
            boolean hasTraceparentKey = false;
            String traceparent = mapHeader.get(ConfMTrace._trace_mtrace_traceparent_key);
            long traceparentStepId = 0;
            if (traceparent != null) {
                hasTraceparentKey = true;

                //traceparent: 00-00000186ab1a99dc0000000000002651-0000186ab1a99dc0-01
                String[] parts = traceparent.trim().split("-");
                // Fields are version, trace id, parent step id and flags. With fewer than four
                // parts, the header only counts as present and nothing is taken from it.
                if (parts.length >= 4) {
                    String mcallerTraceIdValue = parts[1];
                    ctx.mcallerTraceparentValue = mcallerTraceIdValue;
                    try {
                        // mtid is the hex value after the first 16 characters of the trace id
                        String mtidHex = mcallerTraceIdValue.substring(16);
                        // Parsed as unsigned hex so ids with the top bit set still fit. A trace id
                        // shorter than 16 characters throws and is logged. An id of 0 leaves
                        // mtid_build_checked false, so a new id is created at the end of this
                        // method.
                        ctx.mtid = Long.parseUnsignedLong(mtidHex, 16);
                        if (ctx.mtid != 0)
                            ctx.mtid_build_checked = true;
                    } catch (Throwable e) {
                        if (mtraceErrorCount-- >= 0) {
                            Logger.println("traceparent", e);
                        }
                    }

                    //caller stepId
                    try {
                        // The third field becomes the caller step id. If parsing fails,
                        // traceparentStepId stays 0.
                        traceparentStepId = Long.parseUnsignedLong(parts[2], 16);
                        ctx.mcaller_stepId = traceparentStepId;
                    } catch (Throwable e) {
                        if (mtraceErrorCount-- >= 0) {
                            Logger.println("traceparent", e);
                        }
                    }
                }
            }

            String poid = mapHeader.get(ConfMTrace._trace_mtrace_poid_key);
            // Caller and spec headers are read only when a POID header is present, and each is
            // also gated by its own flag. An empty spec value is ignored.
            if (poid != null) {
                ctx.setCallerPOID(poid);

                if (ConfMTrace.mtid_mtrace_enabled) {
                    String caller = mapHeader.get(ConfMTrace._trace_mtrace_caller_key);
                    if (caller != null)
                        ctx.setTransferMTID_CALLERTX(caller);
                }
                if (ConfMTrace.stat_mtrace_enabled) {
                    String val = mapHeader.get(ConfMTrace._trace_mtrace_spec_key1);
                    if (val != null && val.length() > 0)
                        ctx.setTransferSPEC_URL1(val);
                }
            }

            // A present traceparent has the final say on the caller step id. If mcaller_stepId no
            // longer equals the parsed value (for example, parsing failed and left it at 0), it is
            // reset to that value and mcaller_txid is cleared to 0.
            if (hasTraceparentKey) {
                if (traceparentStepId != ctx.mcaller_stepId) {
                    ctx.mcaller_stepId = traceparentStepId;
                    ctx.mcaller_txid = 0;
                }
            }

            if (ConfMTrace._custom_trace_header_enabled) {
                String custid = mapHeader.get(ConfMTrace.custom_trace_header_key);
                if (custid != null) {
                    ctx.customTrace(custid);
                }
            }

            // Generates a trace id when no usable one arrived. The flag is set even if createId
            // returns 0, so later calls on the same context do not try again.
            if (ctx.mtid_build_checked == false) {
                ctx.mtid = createId();
                ctx.mtid_build_checked = true;
            }
        }
    }

    /**
     * Returns 0 (no trace id) when the rate is 0 or less, and a new key for every transaction in
     * all-tx mode. Otherwise it samples on the key's tens and hundreds digits, with Math.abs
     * covering negative keys. For example, next = 123456 gives 1234 % 100 = 34, which is kept when
     * mtrace_rate is above 34 and dropped otherwise.
     */
    static long createId() {
        if (ConfMTrace.mtrace_rate <= 0)
            return 0;
        if (ConfMTrace.mtrace_alltx_enabled)
            return KeyGen.next();

        long next = KeyGen.next();
        return (Math.abs((next / 100) % 100)) < ConfMTrace.mtrace_rate ? next : 0;
    }


    /**
     * Must run on the thread that owns the trace, since the context comes from getLocalContext.
     * Without a context, or with multi-trace off, it adds no headers and returns 0.
     */
    public static long sendKafkaHeader(Headers headers) {
        long stepId = 0;
        try {
            //process mtrace data
            if (ConfMTrace.mtrace_enabled) {
                TraceContext ctx = TraceContextManager.getLocalContext();
                if (ctx != null) {
                    // The POID header is always sent. Spec and caller headers depend on their
                    // flags, and a step id is drawn only when the context has a nonzero mtid.
                    headers.add(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID().getBytes());
                    if (ConfMTrace.stat_mtrace_enabled) {
                        headers.add(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1().getBytes());
                    }
                    if (ConfMTrace.mtid_mtrace_enabled) {
                        if (ctx.mtid != 0) {
                            stepId = TraceContext.getNextCallerStepId();
                            headers.add(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(stepId).getBytes());
                        }
                    }
                    //transfer Traceparent
                    if (ConfMTrace.mtrace_traceparent_enabled) {
                        // The traceparent is built from stepId, which is still 0 when no caller
                        // step was drawn above. A null result adds no header.
                        String traceparent = ctx.transferMTID_TRACEPARENT(stepId);
                        if (traceparent != null) {
                            headers.add(ConfMTrace._trace_mtrace_traceparent_key, traceparent.getBytes());
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // Any failure, including a null headers object once a context exists, is logged here.
            // The step id reached so far is still returned.
            Logger.println("A134", 10, e);
        }
        return stepId;
    }
}
