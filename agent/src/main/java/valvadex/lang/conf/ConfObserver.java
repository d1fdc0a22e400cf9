package valvadex.lang.conf;

import valvadex.agent.Logger;
import valvadex.util.StringKeyLinkedMap;

/**
 * 설정이 다시 읽힌 뒤 실행할 runnable 모음 (같은 이름이면 교체).
 */
public class ConfObserver {
	private static StringKeyLinkedMap<Runnable> observers = new StringKeyLinkedMap<Runnable>().setMax(500);

	public static synchronized void add(String name, Runnable run) {
		observers.put(name, run);
	}

	public static void run() {
		Runnable[] runs;
		synchronized (ConfObserver.class) {
			runs = observers.values().toArray(new Runnable[0]);
		}
		for (Runnable r : runs) {
			try {
				r.run();
			} catch (Throwable t) {
				Logger.println("CONF-OBSERVER", t);
			}
		}
	}
}
