/*
 * Adapts an Iterator to Enumeration by forwarding hasMoreElements to hasNext and nextElement to
 * next, without buffering.
 */
package valvadex.agent.api.util;

import java.util.Enumeration;
import java.util.Iterator;

public class IteratorEnumeration<V> implements Enumeration<V> {
	private Iterator<V> itr;

	public IteratorEnumeration(Iterator<V> itr) {
		this.itr = itr;
	}

	@Override
	public boolean hasMoreElements() {
		return itr.hasNext();
	}

	@Override
	public V nextElement() {
		return itr.next();
	}

}
