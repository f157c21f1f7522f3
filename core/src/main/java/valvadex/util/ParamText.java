package valvadex.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A text with named placeholders between two delimiters, e.g. "{host}-{port}" with "{" and "}".
 */
public class ParamText {
	private final String start;
	private final String end;
	private final List<String> texts = new ArrayList<String>();
	private final List<String> keys = new ArrayList<String>();

	public ParamText(String text, String start, String end) {
		this.start = start;
		this.end = end;
		int pos = 0;
		while (true) {
			int x = text.indexOf(start, pos);
			int y = x < 0 ? -1 : text.indexOf(end, x + start.length());
			if (y < 0) {
				texts.add(text.substring(pos));
				return;
			}
			texts.add(text.substring(pos, x));
			keys.add(text.substring(x + start.length(), y));
			pos = y + end.length();
		}
	}

	/**
	 * The placeholder names in order of appearance.
	 */
	public List<String> getKeyList() {
		return new ArrayList<String>(keys);
	}

	/**
	 * The text with each placeholder replaced by its value; one without a value stays as written.
	 */
	public String getText(Map<String, String> values) {
		StringBuilder sb = new StringBuilder(texts.get(0));
		for (int i = 0; i < keys.size(); i++) {
			String v = values.get(keys.get(i));
			if (v == null)
				sb.append(start).append(keys.get(i)).append(end);
			else
				sb.append(v);
			sb.append(texts.get(i + 1));
		}
		return sb.toString();
	}
}
