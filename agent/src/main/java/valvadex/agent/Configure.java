/*
 * Holds agent settings in a singleton daemon thread that polls the config file every second. After
 * a successful reload caused by a modification-time change, it runs ConfObserver so the Conf
 * classes re-read their values. Lookups check system properties first, then the last loaded file.
 */
package valvadex.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import valvadex.lang.conf.ConfObserver;

/**
 * valvadex.conf (system property valvadex.config, 기본은 agent jar 옆) 를 읽는다.
 * 같은 key의 system property가 파일 값보다 우선한다.
 */
public class Configure extends Thread {
	private static Configure instance;

	/**
	 * Synchronized so that concurrent first calls create and start only one thread.
	 */
	public static synchronized Configure getInstance() {
		if (instance == null) {
			instance = new Configure();
			instance.setDaemon(true);
			instance.setName("valvadex-configure");
			instance.start();
		}
		return instance;
	}

	private final File file;
	private long lastModified;
	private volatile Properties prop = new Properties();

	private Configure() {
		String path = System.getProperty("valvadex.config");
		if (path == null) {
			File dir = new File(".");
			try {
				// Defaults to the directory holding the agent's code source; if that cannot be
				// resolved, the current directory stays.
				dir = new File(Configure.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
			} catch (Throwable t) {
			}
			path = new File(dir, "valvadex.conf").getPath();
		}
		file = new File(path);
		reload();
	}

	public void run() {
		while (true) {
			try {
				Thread.sleep(1000);
				// A deleted file reports lastModified 0, which counts as a change and reloads to
				// empty properties.
				if (file.lastModified() != lastModified && reload())
					ConfObserver.run();
			} catch (Throwable t) {
				Logger.println("CONF", 60, t);
			}
		}
	}

	synchronized boolean reload() {
		// Recorded before reading, so a failed read is not retried until the file changes again.
		lastModified = file.lastModified();
		Properties p = new Properties();
		if (file.canRead()) {
			try (InputStream in = new FileInputStream(file)) {
				p.load(in);
			} catch (Throwable t) {
				Logger.println("CONF", "read " + file, t);
				return false;
			}
		}
		// The whole Properties object is swapped through the volatile field, so readers see either
		// the old set or the new one.
		prop = p;
		return true;
	}

	public String getValue(String key, String def) {
		String v = System.getProperty(key);
		if (v == null)
			v = prop.getProperty(key);
		return v == null ? def : v.trim();
	}

	public boolean getBoolean(String key, boolean def) {
		String v = getValue(key, null);
		// Missing or empty gives def; any other text except "true" (case ignored) gives false.
		return v == null || v.length() == 0 ? def : Boolean.parseBoolean(v);
	}

	public int getInt(String key, int def) {
		try {
			return Integer.parseInt(getValue(key, Integer.toString(def)));
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
