package valvadex.agent.trace;

import valvadex.lang.step.Step;

/**
 * Collects the steps of one transaction's profile. push opens a step that later steps nest
 * under until pop closes it; add records a finished step; addTail records one that must be kept
 * at the end even when the profile is full.
 */
public interface IProfileCollector {
	public void add(Step step);

	public void push(Step step);

	public void pop(Step step);

	public void addTail(Step step);

	public void append(Step[] steps);

	public Step[] getSteps();

	public Step[] getLastSteps(int n);
}
