/*
 * A daemon thread tails one configured GC log file and forwards each newly appended line as a
 * "java.gc" tag-log pack, tagging lines that contain gclog_word as full GC. run loads the
 * settings, re-runs them whenever the "gclog" configuration changes, then calls process at
 * gclog_check_interval while gclog_enabled is set. process carries a byte offset, file_pos, across
 * calls. The first poll of a readable, non-empty file only records its length, so text already in
 * the file is never sent. Any failure in process is swallowed, so the loop keeps polling.
 */
package valvadex.agent.logcheck;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfWatchLog;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.TagLogPack;
import valvadex.lang.value.BooleanValue;
import valvadex.util.DateUtil;
import valvadex.util.FileUtil;
import valvadex.util.StringUtil;
import valvadex.util.ThreadUtil;

public class GcWatchManager extends Thread {
	private static GcWatchManager instance;
	public final static synchronized GcWatchManager getInstance() {
		if (instance == null) {
			instance = new GcWatchManager();
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	protected Configure conf = Configure.getInstance();

	private File file;

	public void run() {
		settings();
		ConfObserver.add("gclog", new Runnable() {
			public void run() {
				settings();
			}
		});
		while (true) {
			if(ConfWatchLog.gclog_enabled==false){
				ThreadUtil.sleep(10000);
				continue;
			}
			ThreadUtil.sleep(ConfWatchLog.gclog_check_interval);
			try {
				process();
			} catch (Throwable e) {
			}
		}
	}

	private void settings() {
		if (StringUtil.isNotEmpty(ConfWatchLog.gclog_file)) {
			if (file == null) {
				// The offset is cleared only when no file was set before, so the next poll skips
				// existing content; re-applying a path keeps the current offset.
				file_pos = -1;
			}
			file = new File(ConfWatchLog.gclog_file);
		} else {
			file = null;
			file_pos = -1;
		}
	}

	private long file_pos = -1;

	public void process() throws IOException {
		if (file == null || file.canRead() == false) {
			System.out.println(" file="+file);
			return;
		}
		if (file.length() == 0) {
			file_pos = 0;
			return;
		}
		if (file_pos < 0) {
			file_pos = file.length();
			return;
		}
		// A file shorter than the offset, for example after truncation, is re-positioned at its
		// end and nothing is read this round.
		if (file_pos > file.length()) {
			file_pos = file.length();
			return;
		}
		
		String word = ConfWatchLog.gclog_word;

		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(file, "r");
			
			// At most watchlog_read_count buffers are read per poll, and a read of fewer than 5
			// bytes stops early.
			for(int readCnt=0;readCnt <ConfWatchLog.watchlog_read_count && file_pos<file.length() ;readCnt++){
				raf.seek(file_pos);
				byte[] buffer = new byte[ConfWatchLog.watchlog_buffer_size];
				int len = raf.read(buffer);
				file_pos = raf.getFilePointer();
				if (len < 5) {
					break;
				}
				parse(buffer, len, word);
			}
		} finally {
			FileUtil.close(raf);
		}
		// The offset jumps to the end whatever was read. With read_count 2, a buffer of 8192 and
		// 30000 new bytes, 16384 bytes are parsed and the rest are skipped.
		file_pos = file.length();
	}

	private void parse(byte[] buffer, int len, String word) throws IOException {
		ByteArrayInputStream bin = new ByteArrayInputStream(buffer, 0, len);
		BufferedReader r = new BufferedReader(new InputStreamReader(bin));
		int i = 0;
		String line = r.readLine();

		// At most 1000 lines per buffer are sent, and lines of 2 characters or fewer are dropped.
		while (i < 1000 && line != null) {
			if (line != null && line.length() > 2) {
				boolean fullgc = line.indexOf(word) >= 0;
				send(fullgc, line);

			}
			line = r.readLine();
			i++;
		}

	}

	private void send(boolean fullgc, String line) {

		TagLogPack p = new TagLogPack();
		p.category = "java.gc";

		if (fullgc)
			p.putTag("fullgc", new BooleanValue(true));
		p.put("content", line);
		p.time = DateUtil.currentTime();

		DataPackSender.send(p);
	}
}
