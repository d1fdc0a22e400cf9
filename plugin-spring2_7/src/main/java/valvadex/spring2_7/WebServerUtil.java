/*
 * Recovers the agent transaction id for a reactive request. It first tries the WTP-TXID attribute
 * when the request wraps a javax servlet request, then the wtp-tx-exchange header when header
 * exchange is enabled; 0 means no id was found.
 */
package valvadex.spring2_7;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.server.reactive.AbstractServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpRequest;

import valvadex.util.CastUtil;

public class WebServerUtil {
    /**
     * Set once at class load, and true only if the javax servlet request class can be loaded.
     */
    static boolean javax_enabled = false;

    static {
        try {
            Class.forName("javax.servlet.http.HttpServletRequest");
            javax_enabled = true;
        } catch (Exception e) {
            javax_enabled = false;
        }
    }

    /**
     * A servlet-backed request answers from its attribute alone and never falls back to the
     * header. A non-Long attribute or any other error yields 0.
     */
    public static long getTxid(ServerHttpRequest request) {
        try {
            if (javax_enabled && request instanceof AbstractServerHttpRequest) {
                Object nreq = ((AbstractServerHttpRequest) request).getNativeRequest();
                if (nreq instanceof HttpServletRequest) {
                    Long txid = (Long) ((HttpServletRequest) nreq).getAttribute("WTP-TXID");
                    return txid == null ? 0 : txid;
                }
            }

            if (WeaveConf.springboot_header_exchange_enabled == false)
                return 0;

            String txidStr = request.getHeaders().getFirst(WeaveConf.wtp_tx_exchange);

            // The header text is converted to a long by CastUtil.clong.
            return txidStr == null ? 0 : CastUtil.clong(txidStr);
        } catch (Throwable e) {
        }
        return 0;
    }
}
