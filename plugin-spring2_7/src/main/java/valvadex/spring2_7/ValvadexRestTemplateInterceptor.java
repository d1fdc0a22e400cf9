/*
 * Traces outgoing RestTemplate calls. registerInterceptor attaches one instance to a template's
 * interceptor list. Each intercepted request is then described as an HttpCallSpec and gets
 * multi-trace headers from the thread's TraceContext. It is wrapped in TxHttpC start and end calls
 * that record status, reason and error.
 */
package valvadex.spring2_7;

import java.io.IOException;
import java.net.URI;
import java.util.List;

import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.support.InterceptingHttpAccessor;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.util.StringUtil;

public class ValvadexRestTemplateInterceptor implements ClientHttpRequestInterceptor {

    /**
     * Accepts any object and casts it; an object that is not an InterceptingHttpAccessor, or any
     * other failure, is logged and ignored. If an instance of this interceptor is already present,
     * the call does nothing, so repeated calls on one template add only one.
     */
    public static void registerInterceptor(Object restTemplate) {
        try {
            InterceptingHttpAccessor accessor = (InterceptingHttpAccessor) restTemplate;
            List<ClientHttpRequestInterceptor> interceptors = accessor.getInterceptors();
            for (int i = 0; i < interceptors.size(); i++) {
                if (interceptors.get(i) instanceof ValvadexRestTemplateInterceptor) {
                    return;
                }
            }
            interceptors.add(new ValvadexRestTemplateInterceptor());
        } catch (Throwable t) {
            Logger.println("RestTemplate", 10, "registerInterceptor", t);
            return;
        }
    }

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
        TraceContext ctx = TraceContextManager.getLocalContext();
        // Requests made outside a traced transaction pass straight through, with no spec and no
        // headers.
        if (ctx == null)
            return execution.execute(request, body);

        HttpCallSpec spec = new HttpCallSpec();
        spec.driver = "RestTemplate";
        URI uri = request.getURI();
        if (uri != null) {
            spec.host = uri.getHost();
            spec.port = uri.getPort();
            // The URL records only the path, with "/" for an empty one. The raw query is appended
            // only when trace_resttemplate_query_string_enabled is on.
            spec.url = uri.getPath();
            if (StringUtil.isEmpty(spec.url))
                spec.url = "/";
            if (WeaveConf.trace_resttemplate_query_string_enabled) {
                String query = uri.getRawQuery();
                if (query != null && query.length() > 0) {
                    spec.url = spec.url + "?" + query;
                }
            }
            // URI.getPort gives -1 when no port is named, so the scheme's default is filled in: an
            // https URI without a port records 443, and anything else records 80.
            if (spec.port <= 0) {
                String scheme = uri.getScheme();
                if ("https".equals(scheme))
                    spec.port = 443;
                else
                    spec.port = 80;
            }
        }
        try {
            //process mtrace data
            if (ConfMTrace.mtrace_enabled) {
                // Errors while adding headers are swallowed below, so header problems do not stop
                // the request itself.
                request.getHeaders().add(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());
                if (ConfMTrace.stat_mtrace_enabled) {
                    request.getHeaders().add(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
                }

                // A caller step id is drawn for every call while multi-trace is on, even when no
                // caller header is sent. It is stored in the spec and used for the traceparent.
                spec.stepId = TraceContext.getNextCallerStepId();
                if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0) {
                    request.getHeaders().add(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(spec.stepId));
                }
                //transfer Traceparent 
                if (ConfMTrace.mtrace_traceparent_enabled) {
                    String traceparent = ctx.transferMTID_TRACEPARENT(spec.stepId);
                    if (traceparent != null) {
                        request.getHeaders().add(ConfMTrace._trace_mtrace_traceparent_key, traceparent);
                    }
                }
            }

        } catch (Throwable e) {
        }

        // The call is opened before execute and closed in the finally block. If no response
        // arrives, status stays 0 and reason stays null.
        HttpcContext hctx = TxHttpC.startHttpCall(spec);
        int status = 0;
        String reason = null;
        Throwable thr = null;
        try {
            ClientHttpResponse response = execution.execute(request, body);

            try {
                status = response.getStatusCode().value();
                // The status text is kept only for non-200 responses. Errors reading either value
                // are ignored and the response is still returned.
                reason = status != 200 ? response.getStatusText() : null;
            } catch (Throwable e) {
            }

            return response;
        } catch (IOException e) {
            thr = e;
            throw e;
        } catch (RuntimeException e) {
            thr = e;
            throw e;
        } finally {
            try {
                // Failures while ending the call are swallowed, so they cannot replace the
                // request's own result or exception.
                TxHttpC.endHttpCall(hctx, status, reason, thr);
            } catch (Throwable e) {
            }
        }
    }

}
