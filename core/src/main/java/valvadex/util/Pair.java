package valvadex.util;

/**
 * Two values, ordered by the first and then by the second.
 */
public class Pair<A extends Comparable<A>, B extends Comparable<B>> implements Comparable<Pair<A, B>> {
	private A left;
	private B right;

	public Pair(A left, B right) {
		this.left = left;
		this.right = right;
	}

	public int compareTo(Pair<A, B> o) {
		int c = left.compareTo(o.left);
		return c != 0 ? c : right.compareTo(o.right);
	}

	public String toString() {
		return "(" + left + "," + right + ")";
	}
}
