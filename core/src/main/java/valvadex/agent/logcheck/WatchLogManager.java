/*
 * A daemon thread keeps one WatchLog per "watchlog.<id>.enabled" property and polls each active
 * one every watchlog_check_interval while watchlog_enabled is set. resetDogList rebuilds the
 * watchers from the configuration at startup and on every "watchLog" change. It also starts
 * TestLogManager when taglog_test_enabled is set. A watcher whose process throws is stopped and
 * logged, and it stays stopped until a later rebuild activates it again.
 */
package valvadex.agent.logcheck;

import java.io.File;
import java.util.Enumeration;
import java.util.Properties;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfWatchLog;
import valvadex.lang.conf.ConfObserver;
import valvadex.util.SortUtil;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringLinkedSet;
import valvadex.util.StringUtil;
import valvadex.util.ThreadUtil;

public class WatchLogManager extends Thread {
	private static WatchLogManager instance;
	public final static synchronized WatchLogManager getInstance() {
		if (instance == null) {
			instance = new WatchLogManager();
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	protected Configure conf = Configure.getInstance();
	public boolean watchEnabled = false;

	public void run() {
		resetDogList(true);
		watchEnabled = ConfWatchLog.watchlog_enabled;
		ConfObserver.add("watchLog", new Runnable() {
			public void run() {
				// Offsets are reset only when the global switch has flipped, otherwise existing
				// watchers keep their positions. The comparison must run before watchEnabled is
				// updated on the next line.
				resetDogList(ConfWatchLog.watchlog_enabled != watchEnabled);
				watchEnabled = ConfWatchLog.watchlog_enabled;

				if (ConfWatchLog.taglog_test_enabled ) {
					TestLogManager.getInstance();
				}
			}
		});
		
		if (ConfWatchLog.taglog_test_enabled ) {
			TestLogManager.getInstance();
		}

		while (true) {
			if(this.watchEnabled==false){
				ThreadUtil.sleep(5000);
				continue;
			}
			ThreadUtil.sleep(ConfWatchLog.watchlog_check_interval);
			process();
		}
	}

	/**
	 * Supplies a new WatchLog, keyed by its id, when intern finds no entry.
	 */
	private StringKeyLinkedMap<WatchLog> table = new StringKeyLinkedMap<WatchLog>() {
		protected WatchLog create(String key) {
			return new WatchLog(key);
		}
	};

	private void process() {
		Enumeration<WatchLog> en = table.values();
		while (en.hasMoreElements()) {
			WatchLog dog = en.nextElement();
			try {
				if (dog.isActive()) {
					dog.process();
				}
			} catch (Throwable e) {
				// A failing watcher is stopped so it is not polled again until the configuration
				// is reloaded.
				dog.stop();
				Logger.println("WLOG", 10, e);
			}
		}
	}

	private void resetDogList(boolean reset) {
		StringLinkedSet ids = new StringLinkedSet();

		Properties prop = conf.property;
		Enumeration<String> en = (Enumeration<String>) prop.propertyNames();
		while (en.hasMoreElements()) {
			String key = en.nextElement();
			// Any key with both the prefix and the suffix names a watcher, whatever its value. For
			// example, "watchlog.app.enabled" gives the id "app".
			if (key.startsWith("watchlog.") && key.endsWith(".enabled")) {
				String id = key.substring("watchlog.".length(), key.length() - ".enabled".length());
				ids.put(id);
			}
		}

		// Sorting makes the build order, and so the polling order, the same on every rebuild.
		String[] idlist = SortUtil.sort(ids.elements(), ids.size());
		for (int i = 0; i < idlist.length; i++) {
			String id = idlist[i];
			boolean enabled = conf.getBoolean("watchlog." + id + ".enabled", false);
			String file = conf.getValue("watchlog." + id + ".file");
			String[] words = conf.getStringSet("watchlog." + id + ".words", "", ",").getArray();
			int check_interval = conf.getInt("watchlog." + id + ".check_interval", 1000);

			// An entry with no file or no comma-separated words is dropped from ids, and the loop
			// below then removes it from the table.
			if (StringUtil.isNotEmpty(file) == false || words.length == 0) {
				ids.remove(id);
			} else {
				WatchLog dog = table.intern(id);
				dog.config(id, new File(file));
				dog.words = words;
				// The interval is never below 1000 ms: a configured 200 becomes 1000.
				dog.check_interval = Math.max(check_interval, 1000);
				if (reset) {
					dog.reset();
				}
				if (enabled) {
					dog.activate();
				} else {
					dog.stop();
				}
			}
		}

		// Removes watchers whose id is no longer configured or is incomplete, so the table matches
		// the current properties.
		StringEnumer en1 = table.keys();
		while (en1.hasMoreElements()) {
			String id = en1.nextString();
			if (ids.contains(id) == false) {
				table.remove(id);
			}
		}
	}

}
