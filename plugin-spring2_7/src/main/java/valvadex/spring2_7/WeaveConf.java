/*
 * Holds the Spring Boot 2.7 plugin's settings as static fields. They are loaded from Configure
 * when the class initializes and reloaded whenever the configuration observer fires under
 * weaving_plugin_title. Callers read the fields directly, so a reload takes effect on their next
 * read.
 */
package valvadex.spring2_7;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;
import valvadex.util.LongIntLinkedMap;

public class WeaveConf {
    /**
     * Key under which the reload callback is registered with ConfObserver.
     */
    public static String weaving_plugin_title = "weaving@spring-boot-2.7";

    //filter
    public final static String wtp_tx_exchange = "wtp-tx-exchange";

    /**
     * Created on the first config run and kept across reloads, so its entries survive
     * configuration changes.
     */
    public static LongIntLinkedMap mtidConnectCount;

    //reactor
    public static boolean debug_r2dbc_async_fail_trace_log = false;

    public static boolean springboot_undertow_enabled = true;
    public static boolean springboot_dispatcher_enabled = true;
    public static boolean springboot_reactor_handler_enabled = true;
    public static boolean springboot_header_exchange_enabled = true;
    public static boolean springboot_async_annotation_enabled = true;
    public static boolean trace_springboot_scheduled_enabled = true;

    public static boolean trace_resttemplate_interceptor_enabled = false;
    public static boolean trace_resttemplate_query_string_enabled = false;

    public static int trace_kafka_mtid_count = 20;
    public static int trace_kafka_tx_count = 20;

    static {
        // Values load once now and again on every configuration change notification.
        config();
        ConfObserver.add(weaving_plugin_title, new Runnable() {
            public void run() {
                config();
            }
        });
    }

    protected static void config() {
        Configure conf = Configure.getInstance();

        debug_r2dbc_async_fail_trace_log = conf.getBoolean("debug_r2dbc_async_fail_trace_log", false);

        springboot_undertow_enabled = conf.getBoolean("springboot_undertow_enabled", true);
        springboot_dispatcher_enabled = conf.getBoolean("springboot_dispatcher_enabled", true);
        springboot_reactor_handler_enabled = conf.getBoolean("springboot_reactor_handler_enabled", true);
        // Not read from configuration: it is on whenever reactor handler or Undertow tracing is
        // on. WebServerUtil uses it to decide whether to fall back to the transaction id header.
        springboot_header_exchange_enabled = springboot_reactor_handler_enabled || springboot_undertow_enabled;
        springboot_async_annotation_enabled = conf.getBoolean("springboot_async_annotation_enabled", true);
        trace_springboot_scheduled_enabled = conf.getBoolean("trace_springboot_scheduled_enabled", true);
        trace_resttemplate_interceptor_enabled = conf.getBoolean("trace_resttemplate_interceptor_enabled", false);
        trace_resttemplate_query_string_enabled = conf.getBoolean("trace_resttemplate_query_string_enabled", false);

        trace_kafka_mtid_count = conf.getInt("trace_kafka_mtid_count", 20);
        trace_kafka_tx_count = conf.getInt("trace_kafka_tx_count", 20);

        // The null check keeps the existing map and its contents when config runs again.
        if (mtidConnectCount == null)
            mtidConnectCount = new LongIntLinkedMap(100, 1.0f).setMax(100);
    }
}
