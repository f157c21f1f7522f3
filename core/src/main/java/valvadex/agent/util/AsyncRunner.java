/*
 * Runs deferred agent work on one daemon thread. Callers queue class-redefinition hooks, leak
 * reports or Runnables, and run takes them off the queue one at a time and dispatches each by
 * type. getInstance creates and starts the thread on its first call. Errors from a task are
 * swallowed so the loop keeps serving the queue.
 */
package valvadex.agent.util;

import java.lang.instrument.ClassDefinition;

import valvadex.agent.Configure;
import valvadex.agent.JavaAgent;
import valvadex.agent.Logger;
import valvadex.agent.boot.AgentBoot;
import valvadex.agent.stat.StatError;
import valvadex.util.RequestQueue;
import valvadex.util.SystemUtil;
import valvadex.util.ThreadUtil;

public class AsyncRunner extends Thread {
	private static AsyncRunner instance = null;

	public static final synchronized AsyncRunner getInstance() {
		if (instance == null) {
			instance = new AsyncRunner();
			instance.setDaemon(true);
			instance.start();
			ThreadNameUtil.valvadex(instance);
		}
		return instance;
	}

	private RequestQueue<Object> queue = new RequestQueue<Object>(1024);

	private static class Hook {
		ClassLoader loader;
		String classname;
		byte[] body;

		public Hook(ClassLoader loader, String classname, byte[] body) {
			this.loader = loader;
			// Class.forName needs dotted names, so an internal name such as java/lang/String
			// becomes java.lang.String.
			this.classname = classname.replace('/', '.');
			this.body = body;
		}
	}

	public void add(ClassLoader loader, String classname, byte[] body) {
		queue.put(new Hook(loader, classname, body));
	}

	public void add(Runnable r) {
		queue.put(r);
	}

	public void add(LeakErrorData m) {
		queue.put(m);
	}

	public void run() {
		while (true) {
			Object m = queue.get();
			try {
				if (m instanceof Hook) {
					hooking((Hook) m);
				} else if (m instanceof LeakErrorData) {
					alert((LeakErrorData) m);
				} else if (m instanceof Runnable) {
					process((Runnable) m);
				}
			} catch (Throwable e) {
			}
		}
	}

	Configure conf = Configure.getInstance();

	private void alert(LeakErrorData d) {
		// The full stack is logged only when the setting is enabled and the report allows it. The
		// error is counted either way.
		if (conf.trace_dbc_leak_fullstack_log_enabled && d.canStackTrace) {
			Logger.info("DBC-LEAK", d + "\n" + ThreadUtil.getStackTrace(d.error));
		}
		StatError.getInstance().addError(d);
	}

	private void process(Runnable m) {
		m.run();
	}

	private void hooking(Hook m) {
		// Redefinition is skipped on AIX with Java 1.5 and when the agent cannot redefine classes.
		// In those cases the queued bytes are dropped.
		if (SystemUtil.IS_AIX && SystemUtil.IS_JAVA_1_5)
			return;

		if (AgentBoot.can_redefine == false)
			return;
		try {
			Class cls = Class.forName(m.classname, false, m.loader);
			ClassDefinition[] cd = new ClassDefinition[1];
			cd[0] = new ClassDefinition(cls, m.body);
			JavaAgent.instrumentation.redefineClasses(cd);
		} catch (Throwable t) {
			Logger.println("A160", 10, "async hook fail:" + m.classname + " " + t);
		}
	}

}
