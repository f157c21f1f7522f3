package valvadex.agent.plugin;

/**
 * What a CustomPool plugin reads from one pool object: its active and idle connections and an
 * optional name for the detail rows.
 */
public class WrDBPoolResult {
	public int active;
	public int idle;
	public String name;
}
