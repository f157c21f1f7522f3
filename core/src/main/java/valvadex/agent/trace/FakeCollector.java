package valvadex.agent.trace;

import valvadex.lang.step.Step;

/**
 * The collector of profile mode 0: shared by all contexts, it discards every step.
 */
public class FakeCollector implements IProfileCollector {
	public static final FakeCollector instance = new FakeCollector();

	private static final Step[] EMPTY = new Step[0];

	public void add(Step step) {
	}

	public void push(Step step) {
	}

	public void pop(Step step) {
	}

	public void addTail(Step step) {
	}

	public void append(Step[] steps) {
	}

	public Step[] getSteps() {
		return EMPTY;
	}

	public Step[] getLastSteps(int n) {
		return EMPTY;
	}
}
