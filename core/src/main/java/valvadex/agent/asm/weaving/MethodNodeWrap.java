/*
 * Pairs a method node with its index in the class's method list, plus two flags.
 */
package valvadex.agent.asm.weaving;

import valvadex.org.objectweb.asm.tree.MethodNode;

public class MethodNodeWrap {
	public int index;
	public MethodNode method;

	public MethodNodeWrap(int index, MethodNode method) {
		this.index = index;
		this.method = method;
	}

	public boolean hasChecked;
	public boolean isOriginMethodCall;

}
