/*
 * add records blocking URLs into an insertion-ordered table keyed by hash. save writes that table
 * to disk at most hourly and only when its size has changed, and load reads the file back once.
 * getList returns the entries as parallel hash, url, stime and elapsed lists, optionally filtered
 * by URL substring. A configuration observer keeps the table's cap in step with the setting and
 * empties the table when detection is disabled.
 */
package valvadex.agent.counter.meter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfThrottle;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.FileUtil;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.StringUtil;

/**
 * Keeps recent blocking URLs keyed by hash, capped at blocking_detect_count, and saves them to a
 * file under valvadex.home.
 */
public class BlockingDetect {
	private static BlockingDetect instance = new BlockingDetect();

	public static final BlockingDetect getInstance() {
		return instance;
	}

	public BlockingDetect() {
		// The observer is registered when the eager singleton is built during class
		// initialization.
		ConfObserver.add("BlockingDetect", new Runnable() {

			public void run() {
				table.setMax(ConfThrottle.blocking_detect_count);
				if (ConfThrottle.blocking_detect_enabled == false)
					table.clear();
			}
		});
	}

	public static class ITEM {
		public String url;
		public long endtime;
		public int elapsed;

		public ITEM(String url, long endtime, int elapsed) {
			this.url = url;
			this.endtime = endtime;
			this.elapsed = elapsed;
		}
	}

	private Configure conf = Configure.getInstance();
	public IntKeyLinkedMap<ITEM> table = new IntKeyLinkedMap<ITEM>().setMax(ConfThrottle.blocking_detect_count);

	public void add(int hash, String url, long endtime, int elapsed) {
		// The table is keyed by hash, so a repeated hash replaces its entry instead of adding a
		// second one.
		table.putLast(hash, new ITEM(url, endtime, elapsed));
	}

	long last_save_time = System.currentTimeMillis();
	/**
	 * Table size at the last write; save skips writing while the size still equals it.
	 */
	int entry_size = 0;

	public void save() {
		if (ConfThrottle.blocking_detect_enabled == false)
			return;
		
		long now = System.currentTimeMillis();
		// save at most once an hour
		if (now < last_save_time + 3600000L)
			return;
		// The timestamp moves before the size checks, so another hour must pass even when nothing
		// gets written.
		last_save_time = now;
		
		BufferedOutputStream out = null;

		try {
			String root = System.getProperty("valvadex.home", ".");
			File blockingFile = new File(root, ConfThrottle.blocking_detect_file);
			if (table.size() == 0)
				return;
			if(entry_size == table.size())
				return;
			
			out = new BufferedOutputStream(new FileOutputStream(blockingFile));
			DataOutputX dout = new DataOutputX(out);
			Enumeration<IntKeyLinkedMap.IntKeyLinkedEntry<ITEM>> en = table.entries();
			while (en.hasMoreElements()) {
				IntKeyLinkedMap.IntKeyLinkedEntry<ITEM> ent = en.nextElement();
				ITEM m = ent.getValue();
				// Each record is prefixed with true, and the false written after the loop ends the
				// list that load's readBoolean loop reads.
				dout.writeBoolean(true).writeInt(ent.getKey()).writeText(m.url).writeLong(m.endtime).writeInt(m.elapsed);
			}
			dout.writeBoolean(false);
			// Once the table is full, the oldest entry is dropped after writing, leaving
			// entry_size one below the cap. A later add then raises the size again, so the next
			// save is not skipped by the size check.
			if (table.size() >= ConfThrottle.blocking_detect_count)
				table.removeFirst();
			entry_size = table.size();
		} catch (Exception e) {
			Logger.println("B01", 10, e);
			return;
		} finally {
			FileUtil.close(out);
		}
	}

	private boolean loaded = false;

	public void load() {
		if (loaded)
			return;
		// The flag is set before reading, so a failed or partial read is never retried, and
		// records read before an exception stay in the table.
		loaded = true;
		BufferedInputStream in = null;
		try {
			String root = System.getProperty("valvadex.home", ".");
			File blockingFile = new File(root, ConfThrottle.blocking_detect_file);
			if (blockingFile.exists() == false || blockingFile.length() == 0)
				return;
			in = new BufferedInputStream(new FileInputStream(blockingFile));
			DataInputX din = new DataInputX(in);
			while (din.readBoolean()) {
				int hash = din.readInt();
				String url = din.readText();
				long endtime = din.readLong();
				int elapsed = din.readInt();
				table.put(hash, new ITEM(url, endtime, elapsed));
			}
		} catch (Exception e) {
			Logger.println("B01", 10, e);
			return;
		} finally {
			FileUtil.close(in);
		}
	}

	public MapValue getList(String filter) {
		MapValue mv = new MapValue();
		ListValue hashLv = mv.newList("hash");
		ListValue urlLv = mv.newList("url");
		ListValue startTimeLv = mv.newList("stime");
		ListValue elapsedLv = mv.newList("elapsed");
		
		boolean hasFilter = StringUtil.isNotEmpty(filter);
		
		Enumeration<IntKeyLinkedMap.IntKeyLinkedEntry<ITEM>> en = table.entries();
		while (en.hasMoreElements()) {
			IntKeyLinkedMap.IntKeyLinkedEntry<ITEM> ent = en.nextElement();
			ITEM m = ent.getValue();
			if(hasFilter) {
				// The filter is a case-sensitive substring match on the URL.
				if(m.url.indexOf(filter) < 0)
					continue;
			}

			hashLv.add(ent.getKey());
			urlLv.add(m.url);
			// The stime list is filled from each entry's endtime.
			startTimeLv.add(m.endtime);
			elapsedLv.add(m.elapsed);
		}
		return mv;
	}

}
