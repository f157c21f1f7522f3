package valvadex.agent.trace;

/**
 * Called once an asynchronous result completes, to end its transaction.
 */
public interface PrePost {
	public void post();
}
