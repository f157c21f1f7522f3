package valvadex.agent.data;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import valvadex.agent.Configure;
import valvadex.agent.util.ThreadNameUtil;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.TextPack;

/**
 * The agent's text tables: each sends a hash with its text once to the collector as a TextPack
 * (type, hash, text), so that the packs that carry only hashes can be read. One daemon thread sends
 * the texts from a queue of text_queue_size; a full queue drops the text until it is added again.
 * reset (or a change of text_reset) forgets what was sent and runs the resets hooks.
 */
public class DataTextAgent extends Thread {
	public static final Table SERVICE = new Table(1);
	public static final Table SQL = new Table(2);
	public static final Table MESSAGE = new Table(3);
	public static final Table HTTPC_URL = new Table(5);
	public static final Table HTTPC_HOST = new Table(6);
	public static final Table HTTP_DOMAIN = new Table(7);
	public static final Table USERAGENT = new Table(8);
	public static final Table REFERER = new Table(9);
	public static final Table LOGIN = new Table(10);
	public static final Table ERROR = new Table(11);
	public static final Table STACK = new Table(12);
	public static final Table DBC = new Table(14);
	public static final Table MTRACE_SPEC = new Table(53);
	private static final Table METHOD = new Table(4);
	private static final Table[] tables = { SERVICE, SQL, MESSAGE, HTTPC_URL, HTTPC_HOST, HTTP_DOMAIN, USERAGENT, REFERER,
			LOGIN, ERROR, STACK, DBC, MTRACE_SPEC, METHOD };
	private static final Map<Integer, String> methods = new ConcurrentHashMap<Integer, String>();

	public static final Map<String, Runnable> resets = new ConcurrentHashMap<String, Runnable>();

	/** One text table: the hashes already sent, bounded, the oldest forgotten first. */
	public static class Table {
		private final byte type;
		private final Map<Integer, Boolean> sent = new LinkedHashMap<Integer, Boolean>() {
			protected boolean removeEldestEntry(Map.Entry<Integer, Boolean> e) {
				return size() > 10000;
			}
		};

		Table(int type) {
			this.type = (byte) type;
		}

		public void add(int hash, String text) {
			if (text == null)
				return;
			synchronized (sent) {
				if (sent.containsKey(hash))
					return;
			}
			if (getInstance().add(type, hash, text)) {
				synchronized (sent) {
					sent.put(hash, Boolean.TRUE);
				}
			}
		}

		public void add(int hash, StackTraceElement e) {
			add(hash, String.valueOf(e));
		}

		boolean isSent(int hash) {
			synchronized (sent) {
				return sent.containsKey(hash);
			}
		}

		void clear() {
			synchronized (sent) {
				sent.clear();
			}
		}
	}

	/** Keeps a method text; sendMethodAfterBoot sends those not sent yet. */
	public static void addMethod(int hash, String text) {
		if (text != null)
			methods.put(hash, text);
	}

	public static void sendMethodAfterBoot() {
		for (Map.Entry<Integer, String> e : methods.entrySet()) {
			if (!METHOD.isSent(e.getKey()))
				METHOD.add(e.getKey(), e.getValue());
		}
	}

	private static DataTextAgent instance;

	public static synchronized DataTextAgent getInstance() {
		if (instance == null) {
			instance = new DataTextAgent();
			instance.setDaemon(true);
			instance.start();
			ThreadNameUtil.valvadex(instance);
			ConfObserver.add("DataTextAgent", new Runnable() {
				public void run() {
					if (instance.text_reset != instance.conf.text_reset) {
						instance.text_reset = instance.conf.text_reset;
						instance.reset();
					}
				}
			});
		}
		return instance;
	}

	private Configure conf = Configure.getInstance();
	private int text_reset = conf.text_reset;
	private LinkedList<TextPack> queue = new LinkedList<TextPack>();

	/** Queues one text; false when the queue is full. */
	public synchronized boolean add(byte type, int hash, String text) {
		if (queue.size() >= conf.text_queue_size)
			return false;
		TextPack p = new TextPack();
		p.xtype = type;
		p.hash = hash;
		p.text = text;
		queue.add(p);
		notifyAll();
		return true;
	}

	public void reset() {
		for (int i = 0; i < tables.length; i++)
			tables[i].clear();
		for (Runnable r : resets.values()) {
			try {
				r.run();
			} catch (Throwable t) {
			}
		}
	}

	public void run() {
		while (true) {
			TextPack p;
			synchronized (this) {
				while (queue.isEmpty()) {
					try {
						wait();
					} catch (InterruptedException e) {
					}
				}
				p = queue.removeFirst();
			}
			try {
				DataPackSender.send(p);
			} catch (Throwable t) {
			}
		}
	}
}
