/*
 * Watches one log file for keywords: process reads the bytes appended since the stored offset and
 * sends a "watchlog.<id>" pack for the first line in each buffer that contains any of words. An
 * offset of -1 means the watcher is not yet positioned, and the next readable call sets it to the
 * current length, so earlier content is never sent. activate, stop and reset change this state.
 * file and words must be set before process, because both are used without null checks.
 */
package valvadex.agent.logcheck;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.Arrays;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfWatchLog;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.TagLogPack;
import valvadex.util.DateUtil;
import valvadex.util.FileUtil;

public class WatchLog {
	private final String id;
	private boolean activated = false;
	private File file;
	private long file_pos = -1;
	String[] words = null;
	public int check_interval = 1000;
	
	public WatchLog(String id) {
		this.id = id;
	}
	public void config(String id, File file) {
		this.file = file;
	}

	public void process() throws IOException {
		if (file.canRead() == false) {
			file_pos = -1;
			return;
		}
		if (file_pos < 0) {
			file_pos = file.length();
			return;
		}
		long now = System.currentTimeMillis();
		// Throttles real reads to one per check_interval milliseconds. With an interval of 1000
		// and the last check at 5000, a call at 5800 returns without reading. Positioning steps
		// above still run on every call.
		if (now < last_check_time + check_interval) {
			return;
		}
		last_check_time = System.currentTimeMillis();
		if (file_pos > file.length()) {
			file_pos = file.length();
			return;
		}
		// The length is read once, so bytes appended during this pass are left for the next one.
		long fileLength = file.length();
		RandomAccessFile raf = null;
		try {
			int match = 0;
			raf = new RandomAccessFile(file, "r");
			for (int readCnt = 0; readCnt < ConfWatchLog.watchlog_read_count; readCnt++) {
				if (file_pos >= fileLength) {
					return;
				}
				raf.seek(file_pos);
				byte[] buffer = new byte[ConfWatchLog.watchlog_buffer_size];
				int len = raf.read(buffer);
				file_pos = raf.getFilePointer();
				if (len == 0) {
					return;
				}
				// Each buffer yields at most one match. Once watchlog_send_count buffers have
				// matched, the offset jumps to the recorded end and the remaining bytes are
				// skipped.
				if (parseAndSend(buffer, len)) {
					match++;
					if (match >= ConfWatchLog.watchlog_send_count) {
						file_pos = fileLength;
						return;
					}
				}
			}
		} finally {
			FileUtil.close(raf);
		}
	}

	private boolean parseAndSend(byte[] buffer, int len) throws IOException {
		ByteArrayInputStream bin = new ByteArrayInputStream(buffer, 0, len);
		BufferedReader r = new BufferedReader(new InputStreamReader(bin));
		String line = r.readLine();
		while (line != null) {
			// Words are tried in array order, and the first one found names the keyword tag.
			// Parsing stops at the first matching line, so later matches in the same buffer are
			// not sent.
			for (int i = 0; i < words.length; i++) {
				if (line.indexOf(words[i]) >= 0) {
					send(words[i], this, line);
					return true;
				}
			}
			line = r.readLine();
		}
		return false;
	}
	
	static Configure conf = Configure.getInstance();
	private void send(String word, WatchLog wlog, String line) {
		TagLogPack p = new TagLogPack();
		p.category = "watchlog." + wlog.id;
		p.putTag("keyword", word);
		p.putTag("id", id);
		p.putTag("file", wlog.file.getAbsolutePath());
		
		p.put("content", line);
		p.put("filesize", Long.toString(wlog.file.length()));
		
		p.time = DateUtil.currentTime();
		
		DataPackSender.send(p);
		
	}
	private long last_check_time;
	/**
	 * Only a change from inactive to active re-positions the offset at the end; calling activate
	 * again keeps the current offset. A missing file gets -1, so positioning happens once the file
	 * becomes readable.
	 */
	public void activate() {
		if (activated == false) {
			if (file.exists()) {
				file_pos = file.length();
			} else {
				file_pos = -1;
			}
		}
		activated = true;
	}
	public void stop() {
		activated = false;
	}
	public boolean isActive() {
		return activated;
	}
	public String toString() {
		return "WatchLog [id=" + id + ", activated=" + activated + ", file=" + file + ", file_pos=" + file_pos
				+ ", words=" + Arrays.toString(words) + "]";
	}
	/**
	 * Forces the next process call to re-position at the end of the file instead of reading from
	 * the old offset.
	 */
	public void reset() {
		file_pos = -1;
	}
}
