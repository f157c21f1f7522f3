package e2eapp;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * HookTest's application, outside the valvadex package that the agent never hooks: each second a
 * call of work, which starts a thread, runs Late.run from a class loader made anew, and throws on
 * odd calls.
 */
public class ServiceApp {
	public static void main(String[] args) throws Exception {
		for (int i = 0; i < 120; i++) {
			try {
				work(i);
			} catch (IllegalStateException e) {
			}
			Thread.sleep(1000);
		}
	}

	static void work(int i) throws Exception {
		Thread t = new Thread("worker-" + i);
		t.start();
		t.join();
		URL[] cp = { ServiceApp.class.getProtectionDomain().getCodeSource().getLocation() };
		try (URLClassLoader l = new URLClassLoader(cp, null)) {
			l.loadClass(Late.class.getName()).getMethod("run").invoke(null);
		}
		if (i % 2 == 1)
			throw new IllegalStateException("odd call");
	}

	public static class Late {
		public static String run() {
			return "late";
		}
	}
}
