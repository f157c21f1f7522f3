package valvadex.lang.conf;

import java.util.LinkedHashMap;

/**
 * Named tasks that run after each configuration apply; a task added under a name that is
 * already there replaces the earlier one.
 */
public class ConfObserver {
	private static LinkedHashMap<String, Runnable> observers = new LinkedHashMap<String, Runnable>();

	public static synchronized void add(String name, Runnable r) {
		observers.put(name, r);
	}

	/**
	 * Runs every task in the order of their names' first add; a failing task does not stop the
	 * others.
	 */
	public static void run() {
		Runnable[] all;
		synchronized (ConfObserver.class) {
			all = observers.values().toArray(new Runnable[observers.size()]);
		}
		for (int i = 0; i < all.length; i++) {
			try {
				all[i].run();
			} catch (Throwable t) {
			}
		}
	}
}
