package valvadex.lang.var;

/**
 * An int and a string.
 */
public class IntString {
	public int v1;
	public String v2;
}
