/*
 * Runs a background daemon thread that periodically reports disk capacity as "disk_usage"
 * TagCountPack entries. When enabled, each pass either walks the file stores of the default file
 * system, filtering device names on non-Windows systems, or reads the configured id-to-path map.
 * Each store is sent with total, used and usable bytes, tagged with id, path and store type.
 * Failures are logged per store so one bad disk does not stop the rest, and the loop sleeps the
 * configured interval between passes.
 */
package valvadex.agent.counter.task;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Paths;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfDiskUsage;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.DateUtil;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.SystemUtil;
import valvadex.util.ThreadUtil;

public class ThreadDiskUsage extends Thread {
	private static ThreadDiskUsage instance;

	/**
	 * Lazily creates, names and starts the single daemon thread; synchronized so two concurrent
	 * callers cannot start two threads.
	 */
	public static final synchronized ThreadDiskUsage getInstance() {
		if (instance == null) {
			instance = new ThreadDiskUsage();
			instance.setName("ValvaDexDiskUsage");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	/**
	 * Starts the thread only when disk usage is enabled at call time; run rechecks the flag on
	 * each pass, so disabling it later pauses reporting without ending the thread.
	 */
	public static void startThread() {
		if (ConfDiskUsage.diskusage_enabled) {
			getInstance();
		}
	}

	/**
	 * Setting brun to false ends the loop once the current sleep finishes.
	 */
	public boolean brun = true;

	public void run() {
		while (brun) {
			try {
				if (ConfDiskUsage.diskusage_enabled) {
					process();
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
			// The sleep follows every pass, including failed or disabled ones, so the loop never
			// spins.
			ThreadUtil.sleep(ConfDiskUsage.diskusage_interval);
		}
	}

	protected void process() {
		if (ConfDiskUsage.diskusage_default_enabled) {
			if (SystemUtil.IS_WINDOWS) {

				readDefaultWindow();
			} else {
				readDefaultLinux();
			}
		} else {
			readConfigured();
		}
	}

	protected void readDefaultLinux() {
		FileSystem fs = FileSystems.getDefault();
		for (FileStore store : fs.getFileStores()) {
			// Only stores named under /dev/ are reported and /dev/loop devices are skipped; e.g.
			// /dev/sda1 is reported with id sda1.
			if (store.name().startsWith("/dev/") == false) {
				continue;
			}
			if (store.name().startsWith("/dev/loop")) {
				continue;
			}

			String id = store.name().substring("/dev/".length());
			String path = getPath(store);

			try {
				exec(id, path, store);
			} catch (Throwable t) {
				Logger.println("disk_usage", id + " " + t);
			}
		}
	}

	protected void readDefaultWindow() {
		FileSystem fs = FileSystems.getDefault();
		for (FileStore store : fs.getFileStores()) {
			String id = store.name();
			String path = getPath(store);
			try {
				exec(id, path, store);
			} catch (Throwable t) {
				Logger.println("disk_usage", id + " " + t);
			}
		}
	}

	/**
	 * Sends nothing when total space is zero or negative. used is total minus unallocated bytes,
	 * while avail is the space usable by this JVM, so used plus avail can be less than total.
	 */
	protected void exec(String id, String path, FileStore store) throws IOException {
		long total = store.getTotalSpace();
		if (total <= 0) {
			return;
		}
		long used = store.getTotalSpace() - store.getUnallocatedSpace();
		long avail = store.getUsableSpace();

		TagCountPack tag = new TagCountPack();
		// Truncates the timestamp to whole seconds; e.g. 1234567 ms becomes 1234000.
		tag.time = DateUtil.now() / 1000 * 1000;
		tag.category = "disk_usage";
		tag.putTag("id", id);
		tag.putTag("path", path);
		tag.putTag("type", store.type());
		tag.put("total", total);
		tag.put("used", used);
		tag.put("avail", avail);
		DataPackSender.send(tag);
		if (ConfDiskUsage.diskusage_debug_enabled) {
			Logger.yellow(tag.toString());
		}
	}

	/**
	 * Cached after the first lookup and shared by every call.
	 */
	static Field field = null;

	/**
	 * Reads the store's root or mount path from a private JDK field, WindowsFileStore.root or
	 * UnixFileStore.file, and falls back to the store name on any exception, including denied
	 * reflective access.
	 */
	private static String getPath(FileStore st) {
		try {
			if (field == null) {
				if (SystemUtil.IS_WINDOWS) {
					field = Class.forName("sun.nio.fs.WindowsFileStore").getDeclaredField("root");
					
				} else {
					field = Class.forName("sun.nio.fs.UnixFileStore").getDeclaredField("file");
				}
				field.setAccessible(true);
			}
			return field.get(st).toString();
		} catch (Exception e) {
			return st.name();
		}
	}

	/**
	 * Reports each configured id and path, skipping stores whose total is 0. A failing path is
	 * logged and the loop moves on, while the outer catch covers failures while enumerating the
	 * map itself.
	 */
	protected void readConfigured() {
		try {
			StringKeyLinkedMap<String> dirs = ConfDiskUsage.diskusage_path;
			StringEnumer en = dirs.keys();
			while (en.hasMoreElements()) {
				String id = en.nextString();
				String path = dirs.get(id);
				try {
					FileStore store = Files.getFileStore(Paths.get(path));
					long total = store.getTotalSpace();
					if (total == 0) {
						continue;
					}
					long used = store.getTotalSpace() - store.getUnallocatedSpace();
					long avail = store.getUsableSpace();

					TagCountPack tag = new TagCountPack();
					tag.time = DateUtil.now() / 1000 * 1000;
					tag.category = "disk_usage";
					tag.putTag("id", id);
					tag.putTag("path", path);
					tag.putTag("type", store.type());
					tag.put("total", total);
					tag.put("used", used);
					tag.put("avail", avail);
					DataPackSender.send(tag);
					if (ConfDiskUsage.diskusage_debug_enabled) {
						Logger.yellow(tag.toString());
					}
				} catch (Throwable t) {
					Logger.println("disk_usage", id + " " + t);
				}
			}
		} catch (Throwable tt) {
			Logger.println("disk_usage", tt.toString());
		}
	}
}
