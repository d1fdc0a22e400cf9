package valvadex.example;

import io.netty.handler.codec.http.HttpHeaders;
import io.r2dbc.spi.Connection;
import io.r2dbc.spi.ConnectionFactory;

import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.gateway.route.RouteLocator;
import org.springframework.cloud.gateway.route.builder.RouteLocatorBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.netty.DisposableServer;
import reactor.netty.http.server.HttpServer;

/**
 * The host side of what the agent traces: a WebFlux endpoint, a gateway route to a plain reactor-netty
 * downstream, and a scheduled job calling the endpoint, Kafka, JDBC (H2) and r2dbc
 * (jasync's MySQL driver, at spring.r2dbc.url).
 */
@SpringBootApplication(proxyBeanMethods = false)
@EnableScheduling
@RestController
public class ExampleApp {
	/**
	 * Topic name shared with the test broker, whose metadata reply lists only this topic.
	 */
	static final String TOPIC = "example";
	/**
	 * Headers of the most recent downstream request, or null until a /gw/ request arrives;
	 * volatile because a netty event-loop thread writes it and a test thread reads it.
	 */
	static volatile HttpHeaders downstreamHeaders;

	/**
	 * Built with no interceptors; tests read its interceptor list and clear it again.
	 */
	final RestTemplate rest = new RestTemplate();
	final ConnectionFactory r2dbc;
	final Environment env;
	/**
	 * One producer, used both by the job thread and by the thread the job starts.
	 */
	final KafkaProducer<String, String> producer;

	/**
	 * The Kafka bootstrap address defaults to localhost:9092 when example.kafka is unset.
	 */
	ExampleApp(Environment env, @Value("${example.kafka:localhost:9092}") String kafka, ConnectionFactory r2dbc) {
		this.env = env;
		this.r2dbc = r2dbc;
		Properties p = new Properties();
		p.put("bootstrap.servers", kafka);
		// Caps how long send() may block waiting for metadata at 200 ms, so an unreachable broker
		// holds up each job run only briefly.
		p.put("max.block.ms", "200");
		producer = new KafkaProducer<>(p, new StringSerializer(), new StringSerializer());
	}

	public static void main(String[] args) {
		SpringApplication.run(ExampleApp.class, args);
	}

	/**
	 * Returns "hello " plus the path segment, e.g. /hello/web gives "hello web"; the job calls it
	 * with "job".
	 */
	@GetMapping("/hello/{name}")
	String hello(@PathVariable String name) {
		return "hello " + name;
	}

	// the downstream runs outside the Spring app: it must not be taken for the gateway request's transaction
	@Bean(destroyMethod = "disposeNow")
	DisposableServer downstream() {
		// port(0) lets the OS pick a free port; bindNow() blocks until the server is bound, so
		// downstream.port() is valid when routes() runs, and disposeNow releases it on context
		// close.
		return HttpServer.create().host("localhost").port(0).handle((req, res) -> {
			// Saves the headers before replying, so a test can check the trace headers the gateway
			// added.
			downstreamHeaders = req.requestHeaders();
			return res.sendString(Mono.just("downstream"));
		}).bindNow();
	}

	@Bean
	RouteLocator routes(RouteLocatorBuilder builder, DisposableServer downstream) {
		return builder.routes().route(r -> r.path("/gw/**").uri("http://localhost:" + downstream.port())).build();
	}

	/**
	 * First run one second after startup, then 5000 ms (or example.job.delay) after each run ends;
	 * a fixed delay means runs never overlap.
	 */
	@Scheduled(initialDelay = 1000, fixedDelayString = "${example.job.delay:5000}")
	void job() throws Exception {
		// local.server.port exists only once the web server has started; the {name} variable is
		// expanded with "job", giving /hello/job.
		rest.getForObject("http://localhost:" + env.getProperty("local.server.port") + "/hello/{name}", String.class, "job");
		producer.send(new ProducerRecord<>(TOPIC, "from the job"));
		ProducerRecord<String, String> record = new ProducerRecord<>(TOPIC, "from a thread of the job");
		// The record is built on the job thread but sent on another; join() keeps both sends
		// inside the same job run.
		Thread thread = new Thread(() -> producer.send(record));
		thread.start();
		thread.join();
		// jdbc:h2:mem: opens a private in-memory database that is dropped on close;
		// SYSTEM_RANGE(1, 3) yields three rows.
		try (java.sql.Connection c = DriverManager.getConnection("jdbc:h2:mem:");
				ResultSet rs = c.createStatement().executeQuery("SELECT X FROM SYSTEM_RANGE(1, 3)")) {
			// Reads every row and ignores the values, only to step the driver through each fetch.
			while (rs.next())
				;
		}
		// block() subscribes and waits for a connection; the finally block closes it even when the
		// query fails.
		Connection c = Mono.from(r2dbc.create()).block();
		try {
			// Binds 2 to the single placeholder, maps each row to its first column, and
			// blockLast() waits until all rows are consumed.
			Flux.from(c.createStatement("SELECT ? + 1").bind(0, 2).execute()).flatMap(r -> r.map((row, meta) -> row.get(0))).blockLast();
		} finally {
			Mono.from(c.close()).block();
		}
	}
}
