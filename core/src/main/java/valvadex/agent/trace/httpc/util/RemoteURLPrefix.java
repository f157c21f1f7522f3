/*
 * Collapses URLs that start with a configured prefix into that prefix plus "~", so each prefix
 * reports as one URL. normalize first checks a set of known misses and a cache of earlier results,
 * both keyed by the URL's hash code. Only then does it scan the prefixes in array order, and the
 * first match wins.
 */
package valvadex.agent.trace.httpc.util;

import valvadex.util.IntKeyLinkedMap;
import valvadex.util.IntLinkedSet;

public class RemoteURLPrefix {

	public String[] url_prefix;
	private String[] url_prefix_values;
	private final int num_of_prefix;

	public RemoteURLPrefix(String[] prefix) {
		this.num_of_prefix = prefix == null ? 0 : prefix.length;

		if (num_of_prefix > 0) {
			url_prefix = prefix;
			url_prefix_values = append(url_prefix, "~");
		}
	}

	private IntLinkedSet noNeedSet = new IntLinkedSet(1025, 1f).setMax(10000);
	private IntKeyLinkedMap<String> parsedSet = new IntKeyLinkedMap<String>().setMax(2000);

	public String normalize(String url) {
		if (num_of_prefix == 0)
			return url;

		// 변환이 필요하지 않은  url 검사. -> fast!
		if (noNeedSet.contains(url.hashCode())) {
			return url;
		}

		// 캐쉬된 결과에서 찾기. -> fast!
		String newUrl = parsedSet.get(url.hashCode());
		if (newUrl != null) {
			return newUrl;
		}

		// prefix 로 체크 -> slow
		for (int i = 0; i < num_of_prefix; i++) {
			if (url.startsWith(url_prefix[i])) {
				String newPath = url_prefix_values[i];
				parsedSet.put(url.hashCode(), newPath);
				return newPath;
			}
		}

		noNeedSet.put(url.hashCode());

		return url;
	}

	/**
	 * Builds the replacement values, so "/api/user/" becomes "/api/user/~" at the same index.
	 */
	private String[] append(String[] arr, String word) {
		String[] out = new String[arr.length];
		for (int i = 0; i < out.length; i++) {
			out[i] = arr[i] + word;
		}
		return out;
	}

}
