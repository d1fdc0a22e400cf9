/*
 * Traces RestTemplate.execute in one of two modes, chosen by a config flag. In interceptor mode it
 * registers an interceptor on this instance once and records nothing itself. Otherwise, when the
 * thread has a transaction, it builds a call spec from the URL and wraps two callbacks. The
 * request callback writes trace headers and starts the call, and the response extractor captures
 * the status. The call ends in finally with that status and any RestClientException, and mutable
 * holders carry values from the anonymous callbacks back to execute.
 */
package org.springframework.web.client;

import java.io.IOException;
import java.net.URL;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.lang.Nullable;

import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.ref.INT;
import valvadex.lang.ref.OBJECT;
import valvadex.spring2_7.WeaveConf;
import valvadex.spring2_7.ValvadexRestTemplateInterceptor;
import valvadex.util.StringUtil;

@Weaving
public class RestTemplate{
	private volatile boolean valvadex_interceptor_added = false;

	@Nullable
	public <T> T execute(String url, HttpMethod method, @Nullable RequestCallback requestCallback,
						 @Nullable ResponseExtractor<T> responseExtractor, Object... uriVariables)
			throws RestClientException {
		final OBJECT<HttpcContext> hctxRef = new OBJECT<>();
		RestClientException thr = null;
		final INT status = new INT();
		final OBJECT<String> reason = new OBJECT<>();

		// The flag is read once so that the finally block matches the branch actually taken, even
		// if the setting changes during the call.
		final boolean interceptorMode = WeaveConf.trace_resttemplate_interceptor_enabled;
		try {
			if (interceptorMode) {
				if (!valvadex_interceptor_added) {
					ValvadexRestTemplateInterceptor.registerInterceptor(this);
					valvadex_interceptor_added = true;
				}
			}else{

				TraceContext ctx = TraceContextManager.getLocalContext();
				if (ctx != null) {
					final HttpCallSpec spec = new HttpCallSpec();
					spec.driver = "RestTemplate";
					try {
						URL urlObj = new URL(url);
						spec.url = urlObj.getPath();
						if (StringUtil.isEmpty(spec.url)) {
							spec.url = "/";
						}
						spec.host = urlObj.getHost();
						spec.port = urlObj.getPort();
						if (spec.port <= 0) {
							if ("https".equals(urlObj.getProtocol())) {
								spec.port = 443;
							} else {
								spec.port = 80;
							}
						}
					} catch (Exception e) {
						// A string that new URL cannot parse leaves url and host empty and port at
						// its default.
						spec.url = "";
						spec.host = "";
					}
					// URI variables are joined with commas, so the variables "7" and "a" give
					// "7,a".
					if (uriVariables != null && uriVariables.length > 0) {
						StringBuilder sb = new StringBuilder();
						for (int i = 0; i < uriVariables.length; i++) {
							if (i > 0) {
								sb.append(",");
							}
							sb.append(uriVariables[i]);
						}
						spec.parameter = sb.toString();
					}

					// wrap the callbacks to start the call on request and capture the response status
					final RequestCallback requestCallbackOrg = requestCallback;
					requestCallback = new RequestCallback() {

						@Override
						public void doWithRequest(ClientHttpRequest request) throws IOException {
							// The call starts only when the request is being prepared, so trace
							// headers go onto this request before it is sent.
							spec.stepId = $$transfer(request.getHeaders(), ctx);
							hctxRef.value = TxHttpC.startHttpCall(spec);
							if (requestCallbackOrg != null)
								requestCallbackOrg.doWithRequest(request);
						}
					};
					final ResponseExtractor<T> responseExtractorOrg = responseExtractor;
					responseExtractor = new ResponseExtractor<T>() {

						@Override
						public T extractData(ClientHttpResponse clientResponse) throws IOException {
							try {
								status.value = clientResponse.getStatusCode().value();
								// A status of 200 leaves reason null, while a 500 stores the
								// status text. Failures while reading the status are ignored so
								// that extraction still proceeds.
								reason.value = (status.value == 200 ? null : clientResponse.getStatusText());
							} catch (Throwable e) {
							}
							return responseExtractorOrg == null ? null : responseExtractorOrg.extractData(clientResponse);
						}
					};
				}
			}
			return OriginMethod.callRestClientException();
		} catch (RestClientException e) {
			thr = e;
			throw e;
		} finally {
			if (!interceptorMode) {
				try {
					// If the request callback never ran, hctxRef.value is still null. If no
					// response was extracted, status is still 0. Errors here are swallowed so they
					// cannot hide the call's own outcome.
					TxHttpC.endHttpCall(hctxRef.value, status.value, reason.value, thr);
				} catch (Throwable e) {
				}
			}
		}
	}

	/**
	 * Adds propagation headers according to the enabled config flags and returns the caller step
	 * id used in them. It returns 0 when multi-trace is disabled or when any step throws. The
	 * caller header is added only for a nonzero mtid, and the traceparent header only when it is
	 * non-null.
	 */
	static long $$transfer(HttpHeaders headers, TraceContext ctx) {
		try {
			if (!ConfMTrace.mtrace_enabled)
				return 0;
			headers.add(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());
			if (ConfMTrace.stat_mtrace_enabled) {
				headers.add(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
			}
			long stepId = TraceContext.getNextCallerStepId();
			if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0) {
				headers.add(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(stepId));
			}
			if (ConfMTrace.mtrace_traceparent_enabled) {
				String traceparent = ctx.transferMTID_TRACEPARENT(stepId);
				if (traceparent != null) {
					headers.add(ConfMTrace._trace_mtrace_traceparent_key, traceparent);
				}
			}
			return stepId;
		} catch (Throwable e) {
			return 0;
		}
	}
}
