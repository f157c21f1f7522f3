package valvadex.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Reflective copy of an object's public fields.
 */
public class ClassUtil {
	/**
	 * Copies every public instance field of from into to, which must be of the same class or a
	 * subclass.
	 */
	public static void copy(Object from, Object to) {
		Field[] fields = from.getClass().getFields();
		for (int i = 0; i < fields.length; i++) {
			int mod = fields[i].getModifiers();
			if (Modifier.isStatic(mod) || Modifier.isFinal(mod))
				continue;
			try {
				fields[i].set(to, fields[i].get(from));
			} catch (IllegalAccessException e) {
			}
		}
	}
}
