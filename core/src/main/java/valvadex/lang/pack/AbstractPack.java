package valvadex.lang.pack;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * Base of the packs: the header that DataPackSender stamps (pcode, oid, okind, onode) and the
 * pack time, and a toString that lists every field, as well as those of the records and maps
 * it holds.
 */
public abstract class AbstractPack implements Pack {
	public long pcode;
	public int oid;
	public int okind;
	public int onode;
	public long time;

	public abstract short getPackType();

	public void write(DataOutputX dout) {
		dout.writeLong(pcode);
		dout.writeInt(oid);
		dout.writeInt(okind);
		dout.writeInt(onode);
		dout.writeLong(time);
	}

	public Pack read(DataInputX din) {
		pcode = din.readLong();
		oid = din.readInt();
		okind = din.readInt();
		onode = din.readInt();
		time = din.readLong();
		return this;
	}

	public String toString() {
		return toString(this);
	}

	/**
	 * Lists the instance fields of o, those of its superclasses first; arrays show their items.
	 */
	private static String toString(Object o) {
		StringBuilder sb = new StringBuilder(o.getClass().getSimpleName()).append('{');
		fields(o, o.getClass(), sb);
		return sb.append('}').toString();
	}

	private static void fields(Object o, Class<?> c, StringBuilder sb) {
		if (c == Object.class)
			return;
		fields(o, c.getSuperclass(), sb);
		for (Field f : c.getDeclaredFields()) {
			if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic())
				continue;
			try {
				f.setAccessible(true);
				if (sb.charAt(sb.length() - 1) != '{')
					sb.append(", ");
				sb.append(f.getName()).append('=').append(str(f.get(o)));
			} catch (Exception e) {
			}
		}
	}

	private static String str(Object v) {
		if (v instanceof Collection)
			v = ((Collection<?>) v).toArray();
		if (v instanceof Map) {
			StringBuilder sb = new StringBuilder("{");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				sb.append(sb.length() > 1 ? ", " : "").append(str(e.getKey())).append('=').append(str(e.getValue()));
			}
			return sb.append('}').toString();
		}
		if (v != null && v.getClass().isArray()) {
			StringBuilder sb = new StringBuilder("[");
			for (int i = 0, n = Array.getLength(v); i < n; i++) {
				sb.append(i == 0 ? "" : ",").append(str(Array.get(v, i)));
			}
			return sb.append(']').toString();
		}
		if (v != null && v.getClass().getName().startsWith("valvadex.") && plain(v))
			return toString(v);
		return String.valueOf(v);
	}

	private static boolean plain(Object v) {
		try {
			return v.getClass().getMethod("toString").getDeclaringClass() == Object.class;
		} catch (Exception e) {
			return false;
		}
	}
}
