/*
 * A single daemon thread that turns configured exception occurrences into TRANSACTION_EXCEPTION
 * events. Callers queue items through addError; run takes them one at a time, refreshes each
 * rule's active flag and then applies warning. Rules are built by initialize from "exception.*"
 * settings at start and again on each configuration change, and each WarnConf carries its rule's
 * running state. An event is sent once a rule sees check_count occurrences within check_period
 * outside its silent days, hours and interval, and may be followed by a plugin action script.
 */
package valvadex.agent.warning;

import java.util.Enumeration;
import java.util.TimeZone;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.plugin.PluginActionScript;
import valvadex.agent.util.ThreadNameUtil;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.EventPack;
import valvadex.util.DateTimeHelper;
import valvadex.util.DateUtilGmt9;
import valvadex.util.RequestQueue;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;

public class ExceptionWarning extends Thread {
	private static ExceptionWarning instance;
	/**
	 * The thread is created and started on the first call only, and synchronized so concurrent
	 * first callers share one instance.
	 */
	public static synchronized ExceptionWarning getInstance() {
		if (instance == null) {
			instance = new ExceptionWarning();
			instance.setDaemon(true);
			instance.start();
			ThreadNameUtil.valvadex(instance);
		}
		return instance;
	}

	private RequestQueue<ITEM> queue = new RequestQueue<ITEM>(100);

	public void add(ITEM r) {
		queue.put(r);
	}

	static class ITEM {
		String exception;
		int msgHash;
		int txUrlHash;
		byte textType;
		int textHash;
	}

	public void addError(String exception, int msgHash, int txUrlHash, byte textType, int textHash) {
		ITEM t = new ITEM();
		t.exception = exception;
		t.msgHash = msgHash;
		t.txUrlHash = txUrlHash;
		t.textType = textType;
		t.textHash = textHash;
		add(t);
	}

	static Configure conf = Configure.getInstance();
	private DateTimeHelper dateTime;

	@Override
	public void run() {
		initialize();
		// Each configuration change reruns initialize, so the rules follow the current settings.
		ConfObserver.add("SirenMgr", new Runnable() {
			public void run() {
				initialize();
			}
		});
		// Every Throwable is caught and logged, so one bad item does not end the thread.
		for (;;) {
			try {
				ITEM m = queue.get();
				checkActive();
				warning(m);
			} catch (Throwable e) {
				Logger.println("EXCEPTION", 10, e.toString());
			}
		}
	}

	private StringKeyLinkedMap<WarnConf> warningConfig = new StringKeyLinkedMap<WarnConf>();
	private boolean enabled = false;

	private void initialize() {
		try {
	
			Configure conf = Configure.getInstance();
			
			// Both the agent switch and the exception switch must be on, or all rules are dropped.
			boolean exception_enabled = conf.exception_enabled && conf.enabled;
			if (exception_enabled == false) {
				this.enabled = false;
				warningConfig.clear();
				return;
			}
			
			// For ids "db,net" the rules are read from exception.db.* and exception.net.*. An id
			// without a .name value is skipped.
			String[] ids = conf.getStringSet("exception.config", "", ",").getArray();
	
			StringKeyLinkedMap<WarnConf> tmpConf = new StringKeyLinkedMap<WarnConf>();
	
			for (int i = 0; i < ids.length; i++) {
				WarnConf wc = new WarnConf();
				wc.id = ids[i];
				String exceptions = conf.getValue("exception." + ids[i] + ".name");
				if (StringUtil.isEmpty(exceptions))
					continue;
				// Each per-rule value falls back to the global exception.* value, then to the
				// built-in default, such as 300000 ms or a count of 5.
				wc.silent_hour = conf.getIntSet("exception." + ids[i] + ".silent_hour",
						conf.getValue("exception.silent_hour", ""), ",");
				wc.silent_day = conf.getStringSet("exception." + ids[i] + ".silent_day",
						conf.getValue("exception.silent_day", ""), ",");
				wc.silent_interval = conf.getLong("exception." + ids[i] + ".silent_interval",
						conf.getLong("exception.silent_interval", 300000));
	
				wc.check_count = conf.getInt("exception." + ids[i] + ".check_count",
						conf.getInt("exception.check_count", 5));
				if (wc.check_count > 1000)
					wc.check_count = 1000;
	
				wc.check_period = conf.getLong("exception." + ids[i] + ".check_period",
						conf.getLong("exception.check_period", 300000));
				// The occurrence history is bounded to check_count, so it holds only as many times
				// as one check needs.
				wc.occur.setMax(wc.check_count);
				wc.action = conf.getBoolean("exception." + ids[i] + ".action",
						conf.getBoolean("exception.action", false));
	
				// Each comma-separated exception name gets its own WarnConf copy, so counts and
				// silences are kept per name while the settings are shared.
				if (exceptions.indexOf(',') < 0) {
					tmpConf.put(exceptions, wc);
				} else {
					String[] names = StringUtil.tokenizer(exceptions, ",");
					for (int n = 0; n < names.length; n++) {
						tmpConf.put(names[n], n == 0 ? wc : wc.copyNew());
					}
				}
			}
	
			// Warnings are enabled only if at least one rule names an exception.
			this.enabled = tmpConf.size() > 0;
	
			if (enabled) {
				String tz = conf.getValue("exception.timezone", "GMT+9");
				if ("GMT+9".equalsIgnoreCase(tz))
					this.dateTime = DateUtilGmt9.helper;
				else
					this.dateTime = DateTimeHelper.getDateTimeHelper(TimeZone.getTimeZone(tz));
			}
	
			// The whole map is replaced, so running state such as last_warning_time and the
			// recorded occurrences starts over after each reload.
			this.warningConfig = tmpConf;
	
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	protected boolean isTarget(String exception) {
		return warningConfig.containsKey(exception);
	}

	private long last_check = 0;

	protected void checkActive() {
		// dateTime stays null until enabled rules have been loaded. Until then activated keeps its
		// default of true.
		if (dateTime == null) {
			return;
		}
		long now = System.currentTimeMillis();
		// Rules are re-evaluated at most once every 10 seconds.
		if (now - last_check < 10000)
			return;
		last_check = now;

		String day = dateTime.getWeekDay(dateTime.yyyymmdd(now));
		int hour = dateTime.getHour(now);

		Enumeration<WarnConf> en = warningConfig.values();
		while (en.hasMoreElements()) {
			WarnConf wc = en.nextElement();
			boolean ok = true;
			if (wc.silent_day.contains(day))
				ok = false;
			if (wc.silent_hour.contains(hour))
				ok = false;
			// A rule stays silent for silent_interval after its last warning.
			if (now < wc.last_warning_time + wc.silent_interval)
				ok = false;
			wc.activated = ok;
		}
	}

	// warning when error...
	protected void warning(ITEM m) {
		if (enabled == false)
			return;

		WarnConf wc = warningConfig.get(m.exception);
		if (wc == null)
			return;

		if (wc.activated == false)
			return;
		
		long now = System.currentTimeMillis();

		// With check_count 5, the fifth recorded time triggers a check. If getFirst is earlier
		// than now minus check_period, nothing is sent; otherwise the history is cleared and the
		// warning goes on. A count of 1 or less sends on every occurrence.
		if (wc.check_count > 1) {
			wc.occur.put(now);
			if (wc.occur.size() < wc.check_count)
				return;

			if (wc.occur.getFirst() < now - wc.check_period) {
				return;
			}
			wc.occur.clear();
		}

		wc.last_warning_time = now;
		// Silent from now on, as checkActive would find it, until silent_interval has passed.
		wc.activated = wc.silent_interval <= 0;

		EventPack e = new EventPack();
		e.title = "TRANSACTION_EXCEPTION";
		e.level = 20;
		e.attr.put("url", Integer.toString(m.txUrlHash));
		e.attr.put("class", m.exception);
		// The text type and hash are attached only when a text hash was given.
		if (m.textHash != 0) {
			e.attr.put("ttype", Integer.toString(m.textType));
			e.attr.put("thash", Integer.toString(m.textHash));
		}

		e.message = m.exception + " occur";
		DataPackSender.send(e);
		// The action script receives the rule id and the exception name.
		if (wc.action)
			PluginActionScript.process(wc.id, m.exception);
	}
}
