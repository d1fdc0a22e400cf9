/*
 * Starts or resumes a transaction for each incoming Reactor Netty request. If the exchange-key
 * header names a live context, that context is reused. Otherwise a new HTTP transaction is started
 * and its id is written into that header so later stages of the request find it. The Mono from
 * OriginMethod.call() is then wrapped so the context follows its subscriber.
 */
package org.springframework.http.server.reactive;

import reactor.core.publisher.Mono;
import reactor.netty.http.server.HttpServerRequest;
import reactor.netty.http.server.HttpServerResponse;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.Request;
import valvadex.agent.api.trace.Response;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.http.reactor.RequestReact;
import valvadex.http.reactor.ResponseReact;
import valvadex.reactive.HookReactive;
import valvadex.spring2_7.WeaveConf;
import valvadex.util.CastUtil;

@Weaving
public class ReactorHttpHandlerAdapter {
	/**
	 * errorCount-- >= 0 allows up to 11 logs as the count goes from 10 down to 0.
	 */
	static int errorCount = 10;

	public Mono<Void> apply(HttpServerRequest reactorRequest, HttpServerResponse reactorResponse) {

		TraceContext ctx = null;
		try {
			if (WeaveConf.springboot_reactor_handler_enabled) {
				boolean started = false;
				String txidStr = reactorRequest.requestHeaders().get(WeaveConf.wtp_tx_exchange);
				// Any non-null value is parsed. When no live context matches, a new transaction is
				// started as if the header were absent.
				if (txidStr != null) {
					long txid = CastUtil.clong(txidStr);
					ctx = TraceContextManager.getContext(txid);
					if (ctx != null) {
						started = true;
					}
				}

				if (!started) {
					Request req = new RequestReact(reactorRequest);
					Response res = new ResponseReact(reactorResponse);
					ctx = TxTrace.startHttpTx(req, res);
					if (ctx != null) {
						HookReactive.hookOperator();
						try {
							reactorRequest.requestHeaders().set(WeaveConf.wtp_tx_exchange, Long.toString(ctx.txid));
						} catch (Throwable t) {
							if (errorCount-- >= 0)
								Logger.println("spring-boot-2.7", t);
						}
					}

				}
			}
		} catch (Throwable e) {

		}

		// Setup errors are swallowed above, so the call always runs, and a null ctx returns its
		// Mono unwrapped.
		Mono<Void> m = OriginMethod.call();

		if (ctx == null) {
			return m;
		}

		// The context is detached from this thread and handed to traceSubscriber explicitly.
		TraceContextManager.detach();
		return HookReactive.traceSubscriber(m, ctx);
	}
}
