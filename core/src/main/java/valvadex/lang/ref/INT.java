package valvadex.lang.ref;

/**
 * A mutable int holder.
 */
public class INT {
	public int value;
}
