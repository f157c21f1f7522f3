/*
 * Runs as a daemon thread that checks every 5 seconds, when long_active_alert_limit is positive,
 * for traced transactions that have run at least that long. It sends one EventPack counting such
 * transactions per service. Each reported transaction id is remembered in longTxSet, up to 1000
 * ids, so it is counted only once. last_alert keeps alerts at least long_active_alert_interval
 * apart.
 */
package valvadex.agent.counter.meter;

import java.util.Comparator;
import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.util.ThreadNameUtil;
import valvadex.lang.pack.EventPack;
import valvadex.util.CompareUtil;
import valvadex.util.LongLinkedSet;
import valvadex.util.StringIntLinkedMap;
import valvadex.util.ThreadUtil;

public class LongtimeActiveWarning extends Thread {
	private static LongtimeActiveWarning instance = null;
	public final static synchronized LongtimeActiveWarning getInstance() {
		if (instance == null) {
			instance = new LongtimeActiveWarning();
			instance.setDaemon(true);
			instance.start();
			ThreadNameUtil.valvadex(instance);
		}
		return instance;
	}

	protected LongLinkedSet longTxSet = new LongLinkedSet().setMax(1000);
	public void run() {
		
		while (true) {
			ThreadUtil.sleep(5000);
			try {
				if (conf.long_active_alert_limit > 0)
					process();
			} catch (Throwable t) {
			}
		}
	}

	Configure conf = Configure.getInstance();
	
	protected void process() {
		long now = System.currentTimeMillis();
		// The whole scan is skipped, so transactions that cross the limit during this wait are
		// picked up on a later pass.
		if(now - last_alert < conf.long_active_alert_interval)
			return;
		
		StringIntLinkedMap urls = new StringIntLinkedMap().setMax(100);
		Enumeration<TraceContext> en = TraceContextManager.getContextEnumeration();

		for (int n = 0; en.hasMoreElements(); n++) {
			TraceContext ctx = en.nextElement();
			if(ctx==null)
				continue;
			if(conf.ignore_long_active.contains(ctx.service_hash))
				continue;
			if (longTxSet.contains(ctx.txid))
				continue;
			int elapsed = ctx.getElapsedTime();
			if (elapsed >= conf.long_active_alert_limit) {
			// Only ids over the limit are remembered, so shorter transactions are checked again on
			// later passes.
			longTxSet.put(ctx.txid);
			urls.add(ctx.service_name, 1);
			}
		}
		if (urls.size() > 0) {
			// last_alert moves only when something is reported, so an empty pass does not hold
			// back the next alert.
			last_alert = now;
			// Sorts by count descending, then by name ascending; e.g. {b=3, a=3, c=5} becomes c,
			// a, b.
			urls.sort(new Comparator<StringIntLinkedMap.StringIntLinkedEntry>() {
				@Override
				public int compare(StringIntLinkedMap.StringIntLinkedEntry o1, StringIntLinkedMap.StringIntLinkedEntry o2) {
					int c = CompareUtil.compareTo(o2.getValue(), o1.getValue());
					return c != 0 ? c : CompareUtil.compareTo(o1.getKey(), o2.getKey());
				}
			});
			
			alert(urls);
		}
	}

	protected long last_alert = 0;
	
	protected void alert(StringIntLinkedMap urls) {
		EventPack e = new EventPack();
		e.title = "LONG_ACTIVE_TX";
		e.level = 20;
		StringBuffer sb = new StringBuffer();
		String[] k = urls.keyArray();
		// At most the top 10 services go into the message, one name=count per line.
		for (int i = 0; i < 10 && i < k.length; i++) {
			if(i>0)
				sb.append("\n");
			sb.append(k[i]).append("=").append(urls.get(k[i]));
		}
		e.message = sb.toString();
		DataPackSender.send(e);
	}
}
