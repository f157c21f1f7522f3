package valvadex.agent.trace;

import java.util.ArrayList;

import valvadex.agent.Configure;
import valvadex.lang.step.HttpcStepX;
import valvadex.lang.step.MethodStepX;
import valvadex.lang.step.SocketStep;
import valvadex.lang.step.SqlStepX;
import valvadex.lang.step.Step;

/**
 * The collector of profile mode 1. It keeps every step up to profile_step_normal_count; past
 * that, finished steps are dropped and opened steps are kept up to profile_step_heavy_count only
 * when they last at least profile_step_heavy_time ms. addTail may fill up to
 * profile_step_max_count. Each kept step gets its list index and the index of the open step it
 * nests under (-1 at the top).
 */
public class ProfileNormalCollector implements IProfileCollector {
	private static Configure conf = Configure.getInstance();

	private ArrayList<Step> steps = new ArrayList<Step>();
	private ArrayList<Step> stack = new ArrayList<Step>();

	private void keep(Step step) {
		step.parent = stack.isEmpty() ? -1 : stack.get(stack.size() - 1).index;
		step.index = steps.size();
		steps.add(step);
	}

	public synchronized void add(Step step) {
		if (steps.size() < conf.profile_step_normal_count)
			keep(step);
	}

	public synchronized void push(Step step) {
		if (steps.size() < conf.profile_step_heavy_count) {
			keep(step);
			stack.add(step);
		}
	}

	public synchronized void pop(Step step) {
		int n = stack.size() - 1;
		if (n < 0 || stack.get(n) != step)
			return;
		stack.remove(n);
		// A light step past the normal count goes, unless steps nest under it.
		if (step.index >= conf.profile_step_normal_count && step.index == steps.size() - 1
				&& elapsed(step) < conf.profile_step_heavy_time)
			steps.remove(step.index);
	}

	private static int elapsed(Step step) {
		if (step instanceof MethodStepX)
			return ((MethodStepX) step).elapsed;
		if (step instanceof SqlStepX)
			return ((SqlStepX) step).elapsed;
		if (step instanceof HttpcStepX)
			return ((HttpcStepX) step).elapsed;
		if (step instanceof SocketStep)
			return ((SocketStep) step).elapsed;
		return 0;
	}

	public synchronized void addTail(Step step) {
		if (steps.size() < conf.profile_step_max_count)
			keep(step);
	}

	/**
	 * Appends another profile (a child thread's) under the open step, keeping its nesting.
	 */
	public synchronized void append(Step[] other) {
		int base = steps.size();
		int top = stack.isEmpty() ? -1 : stack.get(stack.size() - 1).index;
		for (int i = 0; i < other.length && steps.size() < conf.profile_step_heavy_count; i++) {
			Step s = other[i];
			s.parent = s.parent < 0 ? top : s.parent + base;
			s.index = steps.size();
			steps.add(s);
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
