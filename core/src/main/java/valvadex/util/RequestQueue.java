package valvadex.util;

import java.util.LinkedList;

/**
 * Bounded queue between producer threads and one worker thread. put drops the item when the queue
 * is full; get waits for an item and returns null when the waiting thread is interrupted.
 */
public class RequestQueue<V> {
	private LinkedList<V> queue = new LinkedList<V>();
	private int capacity;

	public RequestQueue(int capacity) {
		this.capacity = capacity;
	}

	public synchronized boolean put(V v) {
		if (queue.size() >= capacity)
			return false;
		queue.add(v);
		notify();
		return true;
	}

	public synchronized V get() {
		while (queue.isEmpty()) {
			try {
				wait();
			} catch (InterruptedException e) {
				return null;
			}
		}
		return queue.removeFirst();
	}
}
