package valvadex.util;

/**
 * Caches the result of a costly call and reruns it at most once per interval.
 */
public class DeferredRun<T> {
	public interface Exec<T> {
		T call();
	}

	private final Exec<T> exec;
	private long interval;
	private long lastTime;
	private T value;

	public DeferredRun(Exec<T> exec, long interval, T initial) {
		this.exec = exec;
		this.interval = interval;
		this.value = initial;
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}

	public synchronized T call() {
		long now = System.currentTimeMillis();
		if (now - lastTime >= interval) {
			lastTime = now;
			value = exec.call();
		}
		return value;
	}
}
