package valvadex.agent;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import valvadex.lang.conf.ConfObserver;

class ConfigureTest {

	@Test
	void fileChangeReachesObserver() throws Exception {
		File file = new File(System.getProperty("valvadex.config"));
		Configure conf = Configure.getInstance();
		CountDownLatch reloaded = new CountDownLatch(1);
		ConfObserver.add("test", () -> {
			if (conf.getInt("test_reload_value", 0) == 7)
				reloaded.countDown();
		});
		Files.write(file.toPath(), "test_reload_value=7\n".getBytes());
		assertTrue(reloaded.await(5, TimeUnit.SECONDS));
		System.setProperty("test_reload_value", "8");
		assertEquals(8, conf.getInt("test_reload_value", 0));
		System.clearProperty("test_reload_value");
	}

	@Test
	void loggerKeepsTheInterval() {
		assertTrue(Logger.checkOk("interval-test", 60));
		assertFalse(Logger.checkOk("interval-test", 60));
		assertTrue(Logger.checkOk("interval-test", 0));
	}
}
