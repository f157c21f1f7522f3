/*
 * Enumeration holding nothing: hasMoreElements returns false and nextElement returns null.
 */
package valvadex.agent.api.util;

import java.util.Enumeration;

public class EmptyEnumeration<V> implements Enumeration<V> {

	@Override
	public boolean hasMoreElements() {
		return false;
	}

	@Override
	public V nextElement() {
		return null;
	}

}
