package valvadex.agent.asm.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import valvadex.agent.ClassDesc;
import valvadex.util.StrMatch;
import valvadex.util.StringUtil;

/**
 * The methods to hook in the classes matching one class pattern. A pattern list is written
 * "pkg.Class.method" with '*' wildcards, comma separated; methods are matched by name, or exactly
 * by name and descriptor when added with add.
 */
public class HookingSet {
	public StrMatch classMatch;
	private List<StrMatch> names = new ArrayList<StrMatch>();
	private HashSet<String> exact = new HashSet<String>();

	public void add(String nameAndDesc) {
		exact.add(nameAndDesc);
	}

	public boolean isA(String name, String desc) {
		if (exact.contains(name + desc))
			return true;
		for (int i = 0; i < names.size(); i++) {
			if (names.get(i).include(name))
				return true;
		}
		return false;
	}

	/**
	 * Parses a pattern list into one set per class pattern (slash form).
	 */
	public static List<HookingSet> getHookingMethodSet(String patterns) {
		Map<String, HookingSet> sets = new HashMap<String, HookingSet>();
		List<HookingSet> out = new ArrayList<HookingSet>();
		String[] words = StringUtil.split(patterns, ',');
		for (int i = 0; i < words.length; i++) {
			String x = StringUtil.trimEmpty(words[i]);
			int dot = x.lastIndexOf('.');
			if (dot <= 0 || dot == x.length() - 1)
				continue;
			String cls = x.substring(0, dot).replace('.', '/');
			HookingSet hs = sets.get(cls);
			if (hs == null) {
				hs = new HookingSet();
				hs.classMatch = new StrMatch(cls);
				sets.put(cls, hs);
				out.add(hs);
			}
			hs.names.add(new StrMatch(x.substring(dot + 1)));
		}
		return out;
	}

	/**
	 * The union of the sets whose class pattern matches the class, or null when none does.
	 */
	public static HookingSet getMatch(List<HookingSet> list, String className) {
		HookingSet out = null;
		for (int i = 0; i < list.size(); i++) {
			HookingSet hs = list.get(i);
			if (hs.classMatch.include(className)) {
				if (out == null)
					out = new HookingSet();
				out.names.addAll(hs.names);
				out.exact.addAll(hs.exact);
			}
		}
		return out;
	}

	/**
	 * True when the direct super class or a direct interface matches one of the lists (slash
	 * form, from HookingSetUtil.getMatchList).
	 */
	public static boolean isSubOf(List<StrMatch> supers, List<StrMatch> interfaces, ClassDesc classDesc) {
		if (classDesc.superName != null) {
			for (int i = 0; i < supers.size(); i++) {
				if (supers.get(i).include(classDesc.superName))
					return true;
			}
		}
		if (classDesc.interfaces != null) {
			for (int j = 0; j < classDesc.interfaces.length; j++) {
				for (int i = 0; i < interfaces.size(); i++) {
					if (interfaces.get(i).include(classDesc.interfaces[j]))
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * "com.x.Pool" or "com.x.Pool:key", comma separated, to slash class name and pool key; the key
	 * defaults to the dotted class name.
	 */
	public static Map<String, String> getClassAndKey(String classes) {
		Map<String, String> out = new HashMap<String, String>();
		String[] words = StringUtil.split(classes, ',');
		for (int i = 0; i < words.length; i++) {
			String x = StringUtil.trimEmpty(words[i]);
			if (x.length() == 0)
				continue;
			int colon = x.indexOf(':');
			String cls = colon < 0 ? x : x.substring(0, colon).trim();
			String key = colon < 0 ? cls : x.substring(colon + 1).trim();
			out.put(cls.replace('.', '/'), key);
		}
		return out;
	}
}
