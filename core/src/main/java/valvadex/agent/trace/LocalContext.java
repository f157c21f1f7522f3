package valvadex.agent.trace;

import valvadex.lang.step.Step;

/**
 * The token a start hook returns to its end hook: the context, the open step, an optional
 * object (the socket), and whether the start opened a service transaction.
 */
public class LocalContext {
	public TraceContext context;
	public Step step;
	public Object option;
	public boolean service;

	public LocalContext(TraceContext context, Step step) {
		this.context = context;
		this.step = step;
	}

	public LocalContext(TraceContext context, Step step, Object option) {
		this.context = context;
		this.step = step;
		this.option = option;
	}
}
