/*
 * Traces the gateway's forwarding of a request as an outbound HTTP call of the transaction whose
 * id is stored in an exchange attribute or a request header. Before delegating, it attaches that
 * transaction to the thread, hooks reactive operators and starts a call record for the target URL.
 * The returned Mono records any error, and when it terminates it reads the client response status
 * from the exchange and ends the call. A TrxStat instance carries the call context, status and
 * error from the synchronous start to the asynchronous finish.
 */
package org.springframework.cloud.gateway.filter;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.net.URI;

import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.core.Ordered;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;
import reactor.netty.http.client.HttpClientResponse;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.reactive.HookReactive;
import valvadex.spring2_7.WeaveConf;
import valvadex.util.CastUtil;

@Weaving
public abstract class NettyRoutingFilter implements GlobalFilter, Ordered {
	static ThreadLocal<TrxStat> httpTraceCtx = new ThreadLocal<>();

	@Override
	public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
		TrxStat trStat = new TrxStat();
		try {
			TraceContext ctx = null;
			// The exchange attribute takes precedence over the request header, and an empty string
			// in either one counts as absent.
			String txidStr = exchange.getAttribute(WeaveConf.wtp_tx_exchange);
			if (txidStr != null && txidStr.length() > 0) {
				long txid = CastUtil.clong(txidStr);
				ctx = TraceContextManager.getContext(txid);
			} else {
				txidStr = exchange.getRequest().getHeaders().getFirst(WeaveConf.wtp_tx_exchange);
				if (txidStr != null && txidStr.length() > 0) {
					long txid = CastUtil.clong(txidStr);
					ctx = TraceContextManager.getContext(txid);
				}
			}
			if (ctx != null) {
				TraceContextManager.attach(ctx);
				HookReactive.hookOperator();

				URI requestUrl = exchange.getRequiredAttribute(ServerWebExchangeUtils.GATEWAY_REQUEST_URL_ATTR);
				if (requestUrl != null) {
					HttpCallSpec spec = new HttpCallSpec();
					spec.driver = "SpringGateway";
					spec.host = requestUrl.getHost();
					spec.port = requestUrl.getPort();
					spec.url = requestUrl.getPath();
					spec.stepId = ctx.httpc_stepId;
					trStat.hctx = TxHttpC.startHttpCall(spec);
					// The step id is consumed here and reset to 0, so a later outbound call on the
					// same transaction does not reuse it.
					ctx.httpc_stepId = 0;

				} else {
					Logger.println("SpringGW", 60, "warning GATEWAY_REQUEST_URL_ATTR is null");
				}
			}
		} catch (Throwable e) {
			// Tracing failures are logged and swallowed so that the route itself still runs.
			Logger.println("SpringGW", 10, "filter-start: " + e);
		}

		try {
			Mono<Void> out = OriginMethod.call();
			// doFinally runs on completion, error or cancellation. thr stays null unless doOnError
			// saw an error first.
			return out.doOnError(thr -> trStat.thr = thr).doFinally(signal -> {
				try {
					TraceContext ctx = null;
					String txidStr = exchange.getAttribute(WeaveConf.wtp_tx_exchange);
					if (txidStr != null && txidStr.length() > 0) {
						long txid = CastUtil.clong(txidStr);
						ctx = TraceContextManager.getContext(txid);
					} else {
						txidStr = exchange.getRequest().getHeaders().getFirst(WeaveConf.wtp_tx_exchange);
						if (txidStr != null && txidStr.length() > 0) {
							long txid = CastUtil.clong(txidStr);
							ctx = TraceContextManager.getContext(txid);
						}
					}
					Object clientRes = exchange.getAttributes().get(ServerWebExchangeUtils.CLIENT_RESPONSE_ATTR);
					this.status(clientRes, trStat);
					TxHttpC.endHttpCall(trStat.hctx, trStat.code, trStat.reason, trStat.thr);

				} catch (Throwable t) {
					Logger.println("SpringGW", 10, "filter-end:" + t);
				}
			});

		} finally {
			// Detaching happens as soon as the Mono is returned, before it completes. The finish
			// step therefore works from trStat and the exchange rather than from thread state.
			TraceContextManager.detach();
			httpTraceCtx.set(null);
		}

	}

	private void status(Object res, TrxStat trStat) {
		try {
			if (res instanceof HttpClientResponse) {
				HttpClientResponse response = (HttpClientResponse) res;
				HttpResponseStatus status = response.status();
				trStat.code = status.code();

				// The reason phrase is kept only for non-200 codes: a 404 stores its phrase, while
				// a 200 leaves reason null. A response of any other type leaves code at its
				// default.
				if (trStat.code != 200) {
					trStat.reason = status.reasonPhrase();
				}
			}
		} catch (Throwable t) {
			Logger.println("SpringGW", 120, "filter:" + t);
		}
	}

}
