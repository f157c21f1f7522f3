/*
 * Collects class names and their loaders through regist, and on each process() call loads the
 * batch handed over on the previous call. The classes are passed to ServiceURLPatternDetector, and
 * its patterns are rebuilt once if any class was new. So a registered name waits one process()
 * cycle in step2 before it is loaded. isController answers only while the ad-hoc normalize setting
 * is on.
 */
package valvadex.agent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Enumeration;

import valvadex.agent.boot.ServiceURLPatternDetector;
import valvadex.util.IntSet;
import valvadex.util.StringKeyLinkedMap;

public class AdHocReqMapManager {
	static IntSet table = new IntSet();
	static {
		table.putStrHash("Lorg/springframework/stereotype/Controller;");
		table.putStrHash("Lorg/springframework/web/bind/annotation/RestController;");
		table.putStrHash("Lorg/springframework/web/bind/annotation/RequestMapping;");
	}

	public static boolean isController(String anno) {
		if (anno == null || active == false)
			return false;
		// Matching is by String.hashCode alone, so any descriptor with the same hash as one of the
		// three counts as a controller.
		return table.contains(anno.hashCode());
	}

	private static boolean active = false;
	private static boolean entered = false;

	public static void setActive() {
		active = Configure.getInstance().trace_adhoc_normalize_enabled;
		entered = true;
	}

	private static StringKeyLinkedMap<WeakReference<ClassLoader>> step1 = new StringKeyLinkedMap<WeakReference<ClassLoader>>()
			.setMax(1000);
	private static StringKeyLinkedMap<WeakReference<ClassLoader>> step2 = null;

	public static void regist(String name, ClassLoader loader) {
		if (loader == null)
			return;
		// Loaders are held weakly so a registration does not keep a class loader alive; a loader
		// collected before loading is skipped in getNewEntry.
		step1.put(name, new WeakReference<ClassLoader>(loader));
	}

	/**
	 * Two-stage handoff: it first loads and clears what step2 holds, then moves the current step1
	 * into step2 and starts a fresh step1. Returns null when step2 was empty, so a name registered
	 * before call N is returned by call N+1.
	 */
	private static ArrayList<Class> getNewEntry() {
		ArrayList<Class> out = null;
		if (step2 != null && step2.size() > 0) {
			out = new ArrayList<Class>(step2.size());

			Enumeration<StringKeyLinkedMap.StringKeyLinkedEntry<WeakReference<ClassLoader>>> en = step2
					.entries();
			while (en.hasMoreElements()) {
				StringKeyLinkedMap.StringKeyLinkedEntry<WeakReference<ClassLoader>> m = en.nextElement();
				try {
					String name = m.getKey();
					ClassLoader loader = m.getValue().get();
					if (loader != null) {
						name = name.replace('/', '.');
						// Names arrive in internal form and are turned into dotted binary names;
						// initialize=false loads without running static initializers, and any
						// failure drops just that class.
						Class c = Class.forName(name, false, loader);
						out.add(c);
					}
				} catch (Throwable e) {
				}
			}
			step2 = null;
		}
		if (step1.size() > 0) {
			step2 = step1;
			step1 = new StringKeyLinkedMap<WeakReference<ClassLoader>>().setMax(1000);
		}
		return out;
	}

	public static void process() {
		try {

			// Once setActive has been called elsewhere, every process() re-reads the setting, so a
			// configuration change takes effect on the next cycle.
			if (entered)
				setActive();

			ArrayList<Class> newEntry = getNewEntry();
			if (newEntry == null || newEntry.size() == 0)
				return;

			boolean changed = false;
			for (int i = 0; i < newEntry.size(); i++) {
				Class c = newEntry.get(i);
				// The call is placed before `|| changed` so every class is offered to the detector
				// even after changed is already true.
				changed = ServiceURLPatternDetector.addNewControlClass(c) || changed;
			}
			if (changed) {
				ServiceURLPatternDetector.build(false);
			}
		} catch (Throwable t) {
			Logger.println("A767", 10, t);
		}
	}

}
