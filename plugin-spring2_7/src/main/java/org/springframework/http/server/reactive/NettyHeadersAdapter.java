/*
 * Adds cross-service trace headers to incoming Netty headers when they name a known transaction
 * and multi-service tracing is enabled. The constructor finds the context by the id header, fills
 * a map through $transfer, and copies each entry into the headers. $transfer also stores the
 * caller step id in the context, where NettyRoutingFilter reads it for its call step.
 */
package org.springframework.http.server.reactive;

import io.netty.handler.codec.http.HttpHeaders;

import java.util.HashMap;
import java.util.Map;

import valvadex.agent.Logger;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.spring2_7.WeaveConf;
import valvadex.util.CastUtil;

// header 트랜스퍼용
@Weaving
final class NettyHeadersAdapter {

    private HttpHeaders headers;
    /**
     * Limits error logs to 30 for the life of the process, on top of the checkOk gate.
     */
    static int errLogCount = 30;

    NettyHeadersAdapter(HttpHeaders headers) {


        TraceContext ctx=null;
        try {
            String txidStr = headers.get(WeaveConf.wtp_tx_exchange);
            if (txidStr != null && txidStr.length() > 0) {
                long txid = CastUtil.clong(txidStr);
                ctx = TraceContextManager.getContext(txid);
            }
            if (ctx != null && ConfMTrace.mtrace_enabled) {
                Map<String, String> newHeader = new HashMap<>();
                $transfer(ctx, newHeader);
                for (Map.Entry<String, String> e : newHeader.entrySet()) {
                    // set replaces any value already present for the key, so a header is never
                    // duplicated.
                    headers.set(e.getKey(), e.getValue());
                }
            }
            this.headers = headers;
        }catch (Throwable t){
            if(Logger.checkOk("netty-headers-transfer",10)  && errLogCount>0) {
                Logger.println("netty-headers-transfer", t);
                errLogCount--;
            }
        }


    }

    private long $transfer(TraceContext ctx, Map<String, String> headers) {
        long stepId=0;
        try {
            // The POID header is always added; the spec header is added only when stat tracing is
            // on.
            headers.put(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());

            if (ConfMTrace.stat_mtrace_enabled) {
                headers.put(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
            }

            if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0) {
                // A new caller step id is drawn only when caller tracing is on and the context has
                // an mtid. Otherwise stepId stays 0, and the traceparent is built from 0.
                stepId = TraceContext.getNextCallerStepId();
                headers.put(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(stepId));
            }
            if (ConfMTrace.mtrace_traceparent_enabled) {
                String traceparent = ctx.transferMTID_TRACEPARENT(stepId);
                if (traceparent != null) {
                    headers.put(ConfMTrace._trace_mtrace_traceparent_key, traceparent);
                }
            }
            // This is written even when stepId is 0, which clears any id left by an earlier
            // transfer.
            ctx.httpc_stepId=stepId;
        }catch (Throwable t){
            Logger.println("netty-headers-transfer",10,t);
        }
        return stepId;
    }

}
