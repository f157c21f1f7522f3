package valvadex.agent.asm;

import java.util.Collection;
import java.util.HashSet;

/**
 * Internal names (with slashes) of the classes that the ASMs instrument and that the boot redefines
 * when they were loaded before the transformer was registered.
 */
public class ReservedSet {
	public HashSet<String> classes = new HashSet<String>();

	public void addClass(String name) {
		classes.add(name);
	}

	public void addClass(Collection<String> names) {
		classes.addAll(names);
	}

	public boolean contains(String name) {
		return classes.contains(name);
	}
}
