/*
 * Turns a thread's or a throwable's stack into at most max element hash codes. Each element is
 * recorded in DataTextAgent.STACK under its hash.
 */
package valvadex.agent.util;

import valvadex.agent.data.DataTextAgent;

public class StackDumpUtil {
	public static int[] getStack(Thread t, int max) {
		if (t == null)
			return new int[0];

		return stack(t.getStackTrace(), max);
	}

	public static int[] stack(StackTraceElement[] se, int max) {
		// max is capped at the stack depth, so a max larger than the depth returns every frame.
		if (max > se.length)
			max = se.length;
		int[] stack = new int[max];
		for (int i = 0; i < max; i++) {
			stack[i] = se[i].hashCode();
			DataTextAgent.STACK.add(stack[i], se[i]);
		}
		return stack;
	}

	public static int[] getStack(Throwable t, int max) {
		return stack(t.getStackTrace(), max);
	}
}
