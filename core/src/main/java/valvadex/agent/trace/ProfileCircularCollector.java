package valvadex.agent.trace;

import java.util.ArrayList;

import valvadex.agent.Configure;
import valvadex.lang.step.Step;

/**
 * The collector of profile mode 2: it keeps the latest profile_step_max_count steps, dropping
 * the oldest. When one is dropped the others move down one index, and a step whose parent was
 * dropped gets parent -1.
 */
public class ProfileCircularCollector implements IProfileCollector {
	private static Configure conf = Configure.getInstance();

	private ArrayList<Step> steps = new ArrayList<Step>();
	private ArrayList<Step> stack = new ArrayList<Step>();

	private void keep(Step step, int parent) {
		step.parent = parent;
		step.index = steps.size();
		steps.add(step);
		while (steps.size() > conf.profile_step_max_count) {
			steps.remove(0);
			for (int i = 0; i < steps.size(); i++) {
				Step s = steps.get(i);
				s.index = i;
				if (s.parent >= 0)
					s.parent--;
			}
		}
	}

	private int top() {
		return stack.isEmpty() ? -1 : stack.get(stack.size() - 1).index;
	}

	public synchronized void add(Step step) {
		keep(step, top());
	}

	public synchronized void push(Step step) {
		keep(step, top());
		stack.add(step);
	}

	public synchronized void pop(Step step) {
		int n = stack.lastIndexOf(step);
		if (n >= 0)
			stack.remove(n);
	}

	public synchronized void addTail(Step step) {
		keep(step, top());
	}

	/**
	 * Appends another profile (a child thread's) under the open step, keeping its nesting.
	 */
	public synchronized void append(Step[] other) {
		int top = top();
		for (int i = 0; i < other.length; i++) {
			int p = other[i].parent;
			keep(other[i], p < 0 ? top : other[p].index);
		}
	}

	public synchronized Step[] getSteps() {
		return steps.toArray(new Step[steps.size()]);
	}

	public synchronized Step[] getLastSteps(int n) {
		int from = Math.max(0, steps.size() - n);
		return steps.subList(from, steps.size()).toArray(new Step[steps.size() - from]);
	}
}
