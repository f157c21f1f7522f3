package valvadex.agent.api.plugin;

import java.util.Iterator;
import java.util.Map;

import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

import valvadex.lang.conf.ConfigValueUtil;
import valvadex.lang.pack.TagCountPack;

/**
 * Fills PerfX packs from MBeans: the key properties of an ObjectName become tags, attribute
 * values become fields.
 */
public class PerfXUtil {
	public static void setObjProp(TagCountPack p, ObjectName o) {
		Iterator<Map.Entry<String, String>> it = o.getKeyPropertyList().entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> e = it.next();
			p.putTag(e.getKey(), e.getValue());
		}
	}

	/**
	 * Numbers, booleans and strings become one field; composite data one field per item, named
	 * name.item. Other values are skipped.
	 */
	public static void setAttr(TagCountPack p, String name, Object value) {
		if (value instanceof Number || value instanceof Boolean || value instanceof String) {
			p.fields.put(name, ConfigValueUtil.toValue(value));
		} else if (value instanceof CompositeData) {
			CompositeData cd = (CompositeData) value;
			for (String key : cd.getCompositeType().keySet())
				setAttr(p, name + "." + key, cd.get(key));
		}
	}

	/**
	 * Adds a number to the field's sum, as a whole number. Other values are skipped.
	 */
	public static void addAttr(TagCountPack p, String name, Object value) {
		if (value instanceof Number)
			p.put(name, p.fields.getLong(name) + ((Number) value).longValue());
	}
}
