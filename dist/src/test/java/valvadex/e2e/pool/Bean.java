/*
 * Builds a dynamic MBean through chained attr calls, each mapping a name to a Callable that is
 * evaluated on every read. getMBeanInfo lists exactly those names as readable, non-writable
 * attributes of type Object. Writes are ignored, and every operation returns null.
 */
package valvadex.e2e.pool;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;

/** An MBean whose read-only attributes, named as a server's are, read the application's own objects. */
public class Bean implements DynamicMBean {
	/**
	 * LinkedHashMap keeps the order of the attr calls, which getMBeanInfo reports.
	 */
	final Map<String, Callable<Object>> attrs = new LinkedHashMap<String, Callable<Object>>();

	public Bean attr(String name, Callable<Object> value) {
		attrs.put(name, value);
		return this;
	}

	public Object getAttribute(String name) throws AttributeNotFoundException {
		Callable<Object> c = attrs.get(name);
		if (c == null)
			throw new AttributeNotFoundException(name);
		try {
			return c.call();
		} catch (Exception e) {
			// A failing Callable surfaces as an unchecked IllegalStateException wrapping its
			// exception.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Unknown names are left out, so the list can be shorter than names; a failing Callable still
	 * throws.
	 */
	public AttributeList getAttributes(String[] names) {
		AttributeList l = new AttributeList();
		for (String n : names)
			try {
				l.add(new Attribute(n, getAttribute(n)));
			} catch (AttributeNotFoundException e) {
			}
		return l;
	}

	public void setAttribute(Attribute a) {
	}

	public AttributeList setAttributes(AttributeList l) {
		return new AttributeList();
	}

	public Object invoke(String op, Object[] params, String[] sig) {
		return null;
	}

	public MBeanInfo getMBeanInfo() {
		MBeanAttributeInfo[] info = new MBeanAttributeInfo[attrs.size()];
		int i = 0;
		for (String n : attrs.keySet())
			info[i++] = new MBeanAttributeInfo(n, "java.lang.Object", n, true, false, false);
		return new MBeanInfo(getClass().getName(), "", info, null, null, null);
	}
}
