/*
 * Parses a version text into major, minor, revision and build parts, and formats them back with
 * toString. Anything after the first space becomes the build. Any exception while parsing makes
 * parse return null rather than a partial object.
 */
package valvadex;

import valvadex.util.CastUtil;
import valvadex.util.StringUtil;

public class ParsedVersion {
	public int major;
	public int minor;
	public String revision;
	public String build;

	public String toString() {
		return major + "." + minor + "_" + revision + " " + build;
	}

	public static ParsedVersion parse(String v) {
		try {
			ParsedVersion pv = new ParsedVersion();
			v = StringUtil.trimEmpty(v);
			int x = v.indexOf(' ');
			// A space at index 0 does not count, so only a space after some text splits off the
			// build, e.g. "1.8_0 b12" gives version "1.8_0" and build "b12".
			if (x > 0) {
				setVersion(pv, v.substring(0, x).trim());
				pv.build = v.substring(x + 1).trim();
			} else {
				setVersion(pv, v);
			}
			return pv;
		} catch (Exception e) {
			return null;
		}
	}

	private static void setVersion(ParsedVersion pv, String v1) {
		String[] tokens = StringUtil.tokenizer(v1, "._");
		pv.major = toInt(tokens, 0);
		pv.minor = toInt(tokens, 1);
		pv.revision = tokens.length > 2 ? tokens[2] : null;
	}

	/**
	 * A missing token yields 0, so "7" parses as major 7 and minor 0.
	 */
	private static int toInt(String[] tokens, int i) {
		if (i < tokens.length) {
			return CastUtil.cint(tokens[i]);
		}
		return 0;
	}
}
