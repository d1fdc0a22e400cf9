/*
 * Starts the example app with the agent attached, copies everything printed to System.out into a
 * buffer, and checks the transaction records found there. start() sets up the output copy first,
 * reserves a port nothing listens on for a failing gateway route, starts a small in-process server
 * that speaks the Kafka wire protocol, then boots the app on a random port with a half-second job
 * delay. Each test makes traffic and then polls the buffer through record(), which waits up to 20
 * s for a match, so the tests depend on the printed record format and not on exact timing.
 */
package valvadex.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.kafka.common.message.ApiMessageType;
import org.apache.kafka.common.message.InitProducerIdResponseData;
import org.apache.kafka.common.message.MetadataResponseData;
import org.apache.kafka.common.message.ProduceResponseData;
import org.apache.kafka.common.protocol.ApiMessage;
import org.apache.kafka.common.protocol.ByteBufferAccessor;
import org.apache.kafka.common.protocol.ObjectSerializationCache;
import org.apache.kafka.common.requests.ApiVersionsResponse;
import org.apache.kafka.common.requests.RequestHeader;
import org.apache.kafka.common.requests.ResponseHeader;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.util.StreamUtils;

/** Runs with the agent attached (see the pom's argLine) and reads the transaction records it prints. */
class ExampleAppTest {
	/**
	 * Gathers every byte printed after start() and is never cleared, so record() can match output
	 * left by earlier tests or earlier job runs.
	 */
	static final ByteArrayOutputStream out = new ByteArrayOutputStream();
	static ConfigurableApplicationContext app;
	static String port;
	/**
	 * A port that was bound and then released, so connections to it are expected to be refused.
	 */
	static int closedPort;

	@BeforeAll
	static void start() throws Exception {
		PrintStream sysout = System.out;
		// Each write goes both to the real console and to out; autoflush is on.
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				sysout.write(b);
				out.write(b);
			}

			public void write(byte[] b, int off, int len) {
				sysout.write(b, off, len);
				out.write(b, off, len);
			}
		}, true));
		// Closing the socket frees the port again, so the route to it fails with ConnectException.
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		// kafka() runs before the app starts, so its port is known when the producer is built; the
		// dead route is added through properties alongside the bean-defined /gw/ route.
		app = SpringApplication.run(ExampleApp.class, "--server.port=0", "--example.job.delay=500",
				"--spring.cloud.gateway.routes[0].id=dead", "--spring.cloud.gateway.routes[0].uri=http://127.0.0.1:" + closedPort,
				"--spring.cloud.gateway.routes[0].predicates[0]=Path=/dead/**", "--example.kafka=localhost:" + kafka());
		port = app.getEnvironment().getProperty("local.server.port");
	}

	interface Task {
		void run() throws Exception;
	}

	/**
	 * Runs the task on a daemon thread and drops any exception, so a blocking accept or read loop
	 * ends quietly on failure and never keeps the JVM alive.
	 */
	static void daemon(Task task) {
		Thread t = new Thread(() -> {
			try {
				task.run();
			} catch (Exception e) {
			}
		});
		t.setDaemon(true);
		t.start();
	}

	// a stand-in Kafka broker for the tests: it leads the one partition of the example topic and answers each Produce 300 ms late
	static int kafka() throws Exception {
		ServerSocket server = new ServerSocket(0);
		daemon(() -> {
			while (true) {
				Socket s = server.accept();
				// One daemon thread per client connection; the server's own port is passed along
				// so the metadata reply points the client back here.
				daemon(() -> kafkaConnection(s, server.getLocalPort()));
			}
		});
		return server.getLocalPort();
	}

	/**
	 * Reads size-prefixed requests in a loop and answers each with the response matching its api
	 * key, written at the request's own api version; it ends when the stream closes and readInt
	 * throws EOFException, which daemon() drops.
	 */
	static void kafkaConnection(Socket s, int port) throws Exception {
		DataInputStream in = new DataInputStream(s.getInputStream());
		while (true) {
			// Each frame is a 4-byte big-endian length followed by that many bytes.
			byte[] req = new byte[in.readInt()];
			in.readFully(req);
			RequestHeader h = RequestHeader.parse(ByteBuffer.wrap(req));
			ApiMessage body;
			switch (h.apiKey()) {
			case API_VERSIONS:
				body = ApiVersionsResponse.defaultApiVersionsResponse(ApiMessageType.ListenerType.ZK_BROKER).data();
				break;
			case METADATA:
				// A single broker, node 0 at localhost:<port>, is the only replica and in-sync
				// replica of the topic's one partition.
				MetadataResponseData md = new MetadataResponseData().setClusterId("example").setControllerId(0);
				md.brokers().add(new MetadataResponseData.MetadataResponseBroker().setNodeId(0).setHost("localhost").setPort(port));
				md.topics().add(new MetadataResponseData.MetadataResponseTopic().setName(ExampleApp.TOPIC).setPartitions(Collections.singletonList(
						new MetadataResponseData.MetadataResponsePartition().setReplicaNodes(Collections.singletonList(0)).setIsrNodes(Collections.singletonList(0)))));
				body = md;
				break;
			case INIT_PRODUCER_ID:
				body = new InitProducerIdResponseData().setProducerId(1);
				break;
			// Any other api key is answered as Produce; the 300 ms sleep makes the producer's
			// completion come after send() returned, which kafkaSendFromPlainThread checks.
			default: // PRODUCE
				Thread.sleep(300);
				ProduceResponseData pd = new ProduceResponseData();
				// One topic holding one partition response with every field left at its default.
				pd.responses().add(new ProduceResponseData.TopicProduceResponse().setName(ExampleApp.TOPIC)
						.setPartitionResponses(Collections.singletonList(new ProduceResponseData.PartitionProduceResponse())));
				body = pd;
			}
			ObjectSerializationCache cache = new ObjectSerializationCache();
			// The response header carries the request's correlation id, which the client uses to
			// match replies to requests.
			ResponseHeader rh = h.toResponseHeader();
			// Sizes are computed with the same cache used to write, so cached string encodings are
			// reused.
			int size = rh.size(cache) + body.size(cache, h.apiVersion());
			// Four extra bytes for the length prefix, written first: e.g. a header and body of 40
			// bytes make a 44-byte frame.
			ByteBuffer out = ByteBuffer.allocate(4 + size).putInt(size);
			rh.write(out, cache);
			body.write(new ByteBufferAccessor(out), cache, h.apiVersion());
			s.getOutputStream().write(out.array());
		}
	}

	@AfterAll
	static void stop() {
		app.close();
	}

	// the first record (first line and its step lines) that matches regex, waiting up to 20 s
	static Matcher record(String regex) throws Exception {
		// Only the marker must sit on the record's first line; the caller's regex may run on past
		// that line, since it is matched against one whole record.
		Pattern p = Pattern.compile("\\[VALVADEX\\] TX [^\n]*" + regex);
		// 200 tries 100 ms apart give the 20 s limit; each try reads the whole buffer again.
		for (int i = 0; i < 200; i++, Thread.sleep(100)) {
			// Splits the buffer into records: a TX line plus the lines after it that are indented
			// by two spaces.
			Matcher m = Pattern.compile("\\[VALVADEX\\] TX .*\n(  .*\n)*").matcher(out.toString("UTF-8"));
			while (m.find()) {
				// Each match is confined to one record, so a pattern can never span two records.
				Matcher r = p.matcher(m.group());
				if (r.find())
					return r;
			}
		}
		throw new AssertionError("no record matches " + regex);
	}

	static String get(String path) throws Exception {
		return StreamUtils.copyToString(new URL("http://localhost:" + port + path).openStream(), StandardCharsets.UTF_8);
	}

	@Test
	void webflux() throws Exception {
		assertEquals("hello web", get("/hello/web"));
		// Only waits for the record; record() throws if none shows up.
		record(" service=/hello/web elapsed=\\d+ms method=GET status=200");
	}

	@Test
	void gatewayRoute() throws Exception {
		assertEquals("downstream", get("/gw/x"));
		// Group 1 is the server txid, group 2 the mtid, group 3 the gateway call's stepId; the
		// forwarded caller header must be mtid,txid,stepId in that order.
		Matcher r = record("txid=(-?\\d+) service=/gw/x .* status=200 mtid=(-?\\d+)[^\n]*\n.*\\[HTTPC\\] SpringGateway localhost:\\d+ /gw/x status=200 .*stepId=(-?\\d+)");
		assertEquals(r.group(2) + "," + r.group(1) + "," + r.group(3), ExampleApp.downstreamHeaders.get("x-valvadex-caller"));
		assertTrue(ExampleApp.downstreamHeaders.contains("x-valvadex-poid"));
		// traceparent version 00, a 32-hex trace id, a 16-hex parent id and the sampled flag 01.
		assertTrue(ExampleApp.downstreamHeaders.get("traceparent").matches("00-\\p{XDigit}{32}-\\p{XDigit}{16}-01"));
	}

	// the error response is written inside the error signal, before the route's own doFinally ends its step
	@Test
	void gatewayRouteToClosedPort() throws Exception {
		// The gateway answers 500 when the connection to the closed port is refused.
		assertEquals(500, ((HttpURLConnection) new URL("http://localhost:" + port + "/dead/a").openConnection()).getResponseCode());
		// The gateway's client step shows status=0 together with a ConnectException error.
		record(" service=/dead/a .* status=500 [^\n]*\n.*\\[HTTPC\\] SpringGateway 127.0.0.1:" + closedPort + " /dead/a status=0 error=.*ConnectException");
	}

	@Test
	void scheduledJob() throws Exception {
		// (?s) lets .* cross lines so the job's steps are matched in order: the REST call with its
		// unexpanded template and [job] argument, the Kafka send, the three-row H2 fetch, and the
		// r2dbc SQL with its bound parameter and a JDBC-style URL.
		record("service=\\(Scheduled\\) valvadex.example.ExampleApp.job(?s).*"
				+ "\\[HTTPC\\] RestTemplate localhost:" + port + " /hello/\\{name\\} \\[job\\] status=200.*"
				+ "\\[HTTPC\\] Kafka :0 example .*\\[FETCH\\] rows=3 .*"
				+ "\\[SQL\\] SELECT \\? \\+ 1 param=2 dbc=jdbc:mysql://localhost:3306/example");
	}

	@Test
	void restTemplateInterceptor() throws Exception {
		// ConfObserver.run() is called by reflection right after the property is set, so the
		// option is applied before the next job run.
		System.setProperty("trace_resttemplate_interceptor_enabled", "true");
		Class.forName("valvadex.lang.conf.ConfObserver").getMethod("run").invoke(null);
		try {
			// With the interceptor the record shows the expanded path /hello/job and no [job]
			// argument list, unlike in scheduledJob.
			String rec = record("\\(Scheduled\\)(?s).*\\[HTTPC\\] RestTemplate localhost:\\d+ /hello/job status=200.*").group();
			assertFalse(rec.contains("[job]"), rec);
			assertTrue(app.getBean(ExampleApp.class).rest.getInterceptors().stream()
					.anyMatch(i -> i.getClass().getName().equals("valvadex.spring2_7.ValvadexRestTemplateInterceptor")));
		} finally {
			// Clears the property, reruns the observer and drops the interceptor, so later tests
			// see the template form again.
			System.clearProperty("trace_resttemplate_interceptor_enabled");
			Class.forName("valvadex.lang.conf.ConfObserver").getMethod("run").invoke(null);
			app.getBean(ExampleApp.class).rest.getInterceptors().clear();
		}
	}

	@Test
	void kafkaSendFromPlainThread() throws Exception {
		// the transaction ends when the broker has answered, 300 ms after send() returned
		String caller = record("service=\\[reactor-kafka-scheduler\\] example elapsed=([3-9]\\d\\d|\\d{4,})ms .* caller=[^/]*/(-?\\d+)/[^\n]*\n.*\\[HTTPC\\] Kafka :0 example status=0 \\d?\\dms").group(2);
		// The caller txid must belong to a Scheduled job record, that is the thread that built the
		// record.
		record("txid=" + caller + " service=\\(Scheduled\\)");
	}
}
