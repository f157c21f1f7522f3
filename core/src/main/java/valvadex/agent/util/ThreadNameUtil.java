package valvadex.agent.util;

import valvadex.util.LongLinkedSet;

public class ThreadNameUtil {

	public static LongLinkedSet thread_valvadex = new LongLinkedSet().setMax(1000);

	/**
	 * Records the thread id in a set bounded to 1000. For example,
	 * valvadex.agent.warning.ExceptionWarning is renamed "ValvaDex-ExceptionWarning".
	 */
	public static void valvadex(Thread t) {
		if (t != null)
			try {
				thread_valvadex.put(t.getId());
				String name = t.getClass().getName();
				int x = name.lastIndexOf('.');
				if (x > 0)
					name = name.substring(x + 1);
				t.setName("ValvaDex-" + name);
			} catch (Throwable e) {
			}
	}
}
