package valvadex.lang;

/**
 * A handler of three values.
 */
public interface H3<A, B, C> {
	void process(A a, B b, C c);
}
