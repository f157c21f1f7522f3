/*
 * A daemon thread that, while taglog_test_enabled is set, sends a one-way "testlog" tag-log pack
 * every 4 seconds. Each pack carries the thread name, ONAME, working directory and IP as tags,
 * plus 20 random words taken from a fixed sentence that is split once when the thread starts.
 */
package valvadex.agent.logcheck;

import java.io.File;
import java.io.IOException;
import java.util.Random;

import valvadex.agent.Configure;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfWatchLog;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.TagLogPack;
import valvadex.util.DateUtil;
import valvadex.util.IPUtil;
import valvadex.util.StringUtil;
import valvadex.util.ThreadUtil;

public class TestLogManager extends Thread {
	private static TestLogManager instance;
	public final static synchronized TestLogManager getInstance() {
		if (instance == null) {
			instance = new TestLogManager();
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	protected Configure conf = Configure.getInstance();

	public void run() {
		String [] words =StringUtil.tokenizer("Elastifile Cloud File Service is a fully-managed, scalable file storage service It delivers high-reliability POSIX-compliant NFS file services and provides a full suite of cloud-native enterprise NAS features including snapshots and multi-zone accessibility"," ");
		while (true) {
			// The flag is read again on every pass, so turning it on or off in the configuration
			// takes effect without a restart. The first pack goes out no sooner than 4 seconds
			// after start.
			ThreadUtil.sleep(4000);
			try {
				if (ConfWatchLog.taglog_test_enabled) {
					process(words);
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	public void process(String[] words) throws IOException {

		TagLogPack p = new TagLogPack();
		p.time = DateUtil.currentTime();
		p.category = "testlog";
		p.putTag("thread", Thread.currentThread().getName());
		p.putTag("oname", SecurityMaster.getInstance().ONAME);
		p.putTag("dir", new File(".").getAbsolutePath());
		p.putTag("ip", IPUtil.toString(SecurityMaster.getInstance().IP));
		p.put("time", DateUtil.timestamp());
		p.put("desc", "taglog_test_enabled=true");
		p.put("content", test(words));

		DataPackSender.sendOneWay(p, true);
	}
	
	Random r = new Random();
	/**
	 * Picks 20 words uniformly and with replacement. nextInt(n) is already non-negative, so abs
	 * leaves it unchanged. Each word is followed by a space, so the text ends with one.
	 */
	private String test(String[] s) {
		StringBuffer sb = new StringBuffer();
		for(int i =0 ; i<20;i++){
			sb.append(s[Math.abs(r.nextInt(s.length))]).append(" ");
		}
		return sb.toString();
	}

}
