package valvadex.lang;

/**
 * A handler of one value.
 */
public interface H1<T> {
	void process(T t);
}
