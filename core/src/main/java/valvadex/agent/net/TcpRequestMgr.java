package valvadex.agent.net;

import java.io.IOException;
import java.util.LinkedList;

import valvadex.agent.Configure;
import valvadex.agent.Cypher;
import valvadex.agent.Logger;
import valvadex.agent.conf.CypherConf;
import valvadex.agent.util.ThreadNameUtil;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.Pack;

/**
 * Sends the agent's packs to the collector through one TcpSession. add queues packs (up to
 * net_send_queue1_size), addProfile profiles and stacks (up to net_send_queue2_size); a full queue
 * or a pack over net_send_max_bytes drops the pack. One daemon thread connects, reconnects every 3 s
 * while the collector is away, and drains the first queue before the second; a frame is flushed
 * when asked or when nothing else waits.
 */
public class TcpRequestMgr extends Thread {
	private static TcpRequestMgr instance;

	public static synchronized TcpRequestMgr getInstance() {
		if (instance == null) {
			instance = new TcpRequestMgr();
			instance.setDaemon(true);
			instance.start();
			ThreadNameUtil.valvadex(instance);
		}
		return instance;
	}

	static class Item {
		int mode;
		boolean flush;
		Pack pack;
	}

	private Configure conf = Configure.getInstance();
	private LinkedList<Item> queue1 = new LinkedList<Item>();
	private LinkedList<Item> queue2 = new LinkedList<Item>();
	private TcpSession session = new TcpSession();
	private int dropped;

	public void add(int mode, boolean flush, Pack p) {
		put(queue1, conf.net_send_queue1_size, mode, flush, p);
	}

	public void addProfile(int mode, boolean flush, Pack p) {
		put(queue2, conf.net_send_queue2_size, mode, flush, p);
	}

	/** Logs the packs dropped since the last counter pack. */
	public void logSelf(CounterPack1 p) {
		int n;
		synchronized (this) {
			n = dropped;
			dropped = 0;
		}
		if (n > 0)
			Logger.println("A305", "dropped " + n + " packs (collector away or queue full)");
	}

	private synchronized void put(LinkedList<Item> q, int max, int mode, boolean flush, Pack p) {
		if (q.size() >= max) {
			dropped++;
			return;
		}
		Item it = new Item();
		it.mode = mode;
		it.flush = flush;
		it.pack = p;
		q.add(it);
		notifyAll();
	}

	private synchronized Item take() throws InterruptedException {
		while (queue1.isEmpty() && queue2.isEmpty())
			wait();
		return queue1.isEmpty() ? queue2.removeFirst() : queue1.removeFirst();
	}

	private synchronized boolean idle() {
		return queue1.isEmpty() && queue2.isEmpty();
	}

	public void run() {
		while (true) {
			try {
				if (!session.isOpen() && !session.open()) {
					Thread.sleep(3000);
					continue;
				}
				send(take());
			} catch (IOException e) {
				Logger.println("A306", 10, "collector " + e);
				session.close();
			} catch (Throwable t) {
				Logger.println("A307", 10, t);
			}
		}
	}

	private void send(Item it) throws Exception {
		DataOutputX o = new DataOutputX();
		o.writePack(it.pack);
		byte[] b = o.toByteArray();
		if (b.length > conf.net_send_max_bytes) {
			Logger.println("A308", 10, "too large " + b.length + " bytes: " + it.pack.getClass().getName());
			return;
		}
		int plainLen = b.length;
		Cypher c = CypherConf.cypher;
		synchronized (c) {
			if (it.mode == 1)
				b = c.hide(b);
			else if (it.mode == 2)
				b = c.encrypt(b);
		}
		if (b == null)
			return;
		session.write(it.mode, plainLen, b, it.flush || idle());
	}
}
