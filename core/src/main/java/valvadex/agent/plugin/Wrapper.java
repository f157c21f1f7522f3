package valvadex.agent.plugin;

/**
 * Empty argument arrays for reflective calls of methods without parameters.
 */
public class Wrapper {
	public static final Class[] arg_c = new Class[0];
	public static final Object[] arg_o = new Object[0];
}
