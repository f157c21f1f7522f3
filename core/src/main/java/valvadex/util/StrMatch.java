/*
 * Matches names against a pattern, where the text between stars must appear in order and the outer
 * parts must anchor both ends.
 */
package valvadex.util;

/**
 * A name pattern where '*' stands for any text: "abc", "abc*", "*abc", "*abc*", "a*b", "*".
 */
public class StrMatch {
	private final String pattern;
	private final String[] parts;

	public StrMatch(String pattern) {
		this.pattern = pattern;
		// The -1 limit keeps empty leading and trailing pieces, so "abc*" gives {"abc", ""} and
		// "*" gives {"", ""}, letting first and last always exist.
		this.parts = pattern.indexOf('*') < 0 ? null : pattern.split("\\*", -1);
	}

	public boolean include(String target) {
		if (parts == null)
			return pattern.equals(target);
		String first = parts[0];
		String last = parts[parts.length - 1];
		int pos = first.length();
		int end = target.length() - last.length();
		// end < pos rejects targets too short to hold both anchors without overlap, e.g. "a*a"
		// against "a" gives pos 1 and end 0.
		if (end < pos || !target.startsWith(first) || !target.endsWith(last))
			return false;
		for (int i = 1; i < parts.length - 1; i++) {
			int x = target.indexOf(parts[i], pos);
			// Each middle piece is searched after the previous one and must end before the suffix
			// region starts.
			if (x < 0 || x + parts[i].length() > end)
				return false;
			pos = x + parts[i].length();
		}
		return true;
	}

	public boolean equals(Object o) {
		return o instanceof StrMatch && pattern.equals(((StrMatch) o).pattern);
	}

	public int hashCode() {
		return pattern.hashCode();
	}
}
