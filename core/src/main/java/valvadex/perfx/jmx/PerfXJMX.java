/*
 * Runs one daemon thread that periodically collects JMX metrics for a set of categories, each
 * mapped to an ObjectName pattern. reconfig builds the category-to-pattern map from built-in
 * switches and an optional properties file, and runs again on every configuration change. process
 * creates one action per category when first needed, caches it, and runs it at each interval. Both
 * hold the lock on the shared Configure instance.
 */
package valvadex.perfx.jmx;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfPerfX;
import valvadex.lang.conf.ConfObserver;
import valvadex.util.FileUtil;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;
import valvadex.util.ThreadUtil;

public class PerfXJMX extends Thread {
	private static PerfXJMX instance;

	public static final synchronized PerfXJMX getInstance() {
		if (instance == null) {
			instance = new PerfXJMX();
			instance.setName("ValvaDex-PerfX-JMX");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	/**
	 * Maps category name to ObjectName pattern; each reconfig rebuilds it from scratch.
	 */
	StringKeyLinkedMap<String> jmx = new StringKeyLinkedMap<String>().setMax(100);
	/**
	 * Caches one action per category; an entry is kept across reconfigs unless its pattern
	 * changed.
	 */
	StringKeyLinkedMap<IAction> jmxActions = new StringKeyLinkedMap<IAction>().setMax(100);

	@Override
	public void run() {
		// Configured once before the observer is registered, so the first pass has categories even
		// without a change event.
		reconfig();
		ConfObserver.add(PerfXJMX.class.getName(), new Runnable() {
			@Override
			public void run() {
				reconfig();
			}
		});
		while (true) {
			if (ConfPerfX.perfx_jmx_enabled == false) {
				ThreadUtil.sleep(10000);
				continue;
			}

			ThreadUtil.sleep(ConfPerfX.perfx_jmx_interval);
			try {
				process();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	Configure conf = Configure.getInstance();

	private void reconfig() {// reset/config-change
		synchronized (conf) {
			// The Tomcat categories default to on only when catalina.home is set as a system
			// property.
			boolean defValue = System.getProperty("catalina.home") != null;

			jmx.clear();
			setConf("perfx_tomcat_connector_enabled", defValue, "tomcat_connector", "Catalina:type=Connector,*");
			setConf("perfx_tomcat_datasource_enabled", defValue, "tomcat_datasource", "Catalina:type=DataSource,*");
			setConf("perfx_tomcat_threadpool_enabled", defValue, "tomcat_threadpool", "Catalina:type=ThreadPool,*");
			setConf("perfx_tomcat_executor_enabled", defValue, "tomcat_executor", "Catalina:type=Executor,*");

			setConf("perfx_java_nio_bufferpool_enabled", false, "java_nio_bufferpool", "java.nio:type=BufferPool,*");

			String file = conf.getValue("perfx_config");
			if (file != null) {
				// Loaded after the built-ins, so a file entry with the same category key replaces
				// the built-in pattern.
				load(file);
			}

			// Drops the actions of categories that are no longer configured or whose pattern changed.
			if (jmxActions.size() > 0) {
				String[] keys = jmxActions.keyArray();
				for (String key : keys) {
					if (jmx.containsKey(key) == false || jmx.get(key).equals(((EachAction) jmxActions.get(key)).jmxName) == false)
						jmxActions.remove(key);
				}
			}
		}

	}

	private void setConf(String confKey, boolean defValue, String jmxKey, String jmxValue) {
		if (conf.getBoolean(confKey, defValue))
			jmx.put(jmxKey, jmxValue);
	}

	private void load(String file) {
		File ff = new File(file);
		// A missing file, unreadable contents or a parse failure leaves the built-in categories
		// unchanged.
		if (ff.exists() == false) {
			return;
		}
		byte[] b = FileUtil.readAll(ff);
		if (b == null)
			return;

		Properties p = new Properties();
		try {
			p.load(new ByteArrayInputStream(b));
		} catch (IOException e) {

		}
		if (p.size() == 0)
			return;

		Enumeration<Object> en = p.keys();
		while (en.hasMoreElements()) {
			String category = (String) en.nextElement();
			String value = StringUtil.trimEmpty(p.getProperty(category));
			// Blank values are skipped, so no category ends up with an empty pattern.
			if (value.length() > 0)
				jmx.put(category, value);
		}

	}

	private void process() {
		// Under the lock that reconfig holds, so a configuration change never rebuilds the maps mid-pass.
		synchronized (conf) {
			process(jmx.keys());
		}
	}

	private void process(StringEnumer en) {
		while (en.hasMoreElements()) {
			String category = en.nextString();
			IAction act = jmxActions.get(category);
			// On the first pass after a category appears or its pattern changes, a new EachAction
			// is created with the current pattern.
			if (act == null) {
				act = new EachAction(category, jmx.get(category));
				jmxActions.put(category, act);
			}
			act.process();
		}

	}

}
