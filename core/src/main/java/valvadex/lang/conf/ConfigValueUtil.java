package valvadex.lang.conf;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Properties;

import valvadex.lang.value.BooleanValue;
import valvadex.lang.value.DecimalValue;
import valvadex.lang.value.DoubleValue;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.NullValue;
import valvadex.lang.value.TextValue;
import valvadex.lang.value.Value;
import valvadex.util.IntEnumer;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.StringKeyLinkedMap;

/**
 * Helpers of the configuration: system property references in settings, the settings of a
 * configuration object by name, and a setting as a wire value.
 */
public class ConfigValueUtil {

	/**
	 * Returns a copy in which each ${name} in a value is replaced by the system property name;
	 * a reference to a property that is not set stays as it is.
	 */
	public static Properties replaceSysProp(Properties p) {
		Properties out = new Properties();
		for (String key : p.stringPropertyNames()) {
			String value = p.getProperty(key);
			int from = 0;
			int x;
			while ((x = value.indexOf("${", from)) >= 0) {
				int y = value.indexOf('}', x + 2);
				if (y < 0)
					break;
				String sys = System.getProperty(value.substring(x + 2, y));
				if (sys == null) {
					from = y + 1;
				} else {
					value = value.substring(0, x) + sys + value.substring(y + 1);
					from = x + sys.length();
				}
			}
			out.setProperty(key, value);
		}
		return out;
	}

	/**
	 * Maps the name of each public instance field of conf to its value.
	 */
	public static StringKeyLinkedMap<Object> getConfigDefault(Object conf) {
		StringKeyLinkedMap<Object> map = new StringKeyLinkedMap<Object>();
		Field[] fields = conf.getClass().getFields();
		for (int i = 0; i < fields.length; i++) {
			if (Modifier.isStatic(fields[i].getModifiers()))
				continue;
			try {
				map.put(fields[i].getName(), fields[i].get(conf));
			} catch (Exception e) {
			}
		}
		return map;
	}

	/**
	 * Numbers, booleans and texts keep their kind; an array becomes a list; anything else
	 * becomes its text.
	 */
	public static Value toValue(Object o) {
		if (o == null)
			return new NullValue();
		if (o instanceof Boolean)
			return new BooleanValue((Boolean) o);
		if (o instanceof Float || o instanceof Double)
			return new DoubleValue(((Number) o).doubleValue());
		if (o instanceof Number)
			return new DecimalValue(((Number) o).longValue());
		if (o instanceof Object[]) {
			ListValue list = new ListValue();
			Object[] a = (Object[]) o;
			for (int i = 0; i < a.length; i++)
				list.add(toValue(a[i]));
			return list;
		}
		if (o instanceof IntKeyLinkedMap) {
			MapValue m = new MapValue();
			for (IntEnumer en = ((IntKeyLinkedMap<?>) o).keys(); en.hasMoreElements();) {
				int k = en.nextInt();
				m.put(Integer.toString(k), toValue(((IntKeyLinkedMap<?>) o).get(k)));
			}
			return m;
		}
		return new TextValue(o.toString());
	}
}
