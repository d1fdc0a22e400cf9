package org.springframework.cloud.gateway.filter;

import valvadex.agent.trace.HttpcContext;

// NettyRoutingFilter 한 건의 호출 상태
public class TrxStat {
    HttpcContext hctx;
    int code;
    String reason;
    /**
     * Set only by doOnError in NettyRoutingFilter; null otherwise.
     */
    Throwable thr;
}
