/*
 * Maps request URLs onto the configured REST patterns they match, so URLs that differ only in path
 * variables report as one. The constructor splits the comma list and turns each brace segment into
 * a wildcard. It stores the original pattern in a PathTree. normalize checks a set of known
 * misses, then a result cache, then the tree, and caches each outcome by the URL's hash code.
 */
package valvadex.agent.trace.httpc.util;

import valvadex.util.ArrayUtil;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.IntLinkedSet;
import valvadex.util.PathTree;
import valvadex.util.StringUtil;

public class RemoteURLPattern {
	public String urls;
	private int num_of_urls;

	private PathTree<String> restUrlTable;

	private IntLinkedSet noNeedSet;
	private IntKeyLinkedMap<String> parsedSet;

	/**
	 * With null or empty input num_of_urls stays 0. The caches are then never created, and
	 * normalize returns before it touches them.
	 */
	public RemoteURLPattern(String urls) {
		if (urls == null) {
			num_of_urls = 0;
			return;
		}
		this.urls = urls;
		String[] urlArr = StringUtil.tokenizer(urls, ",");
		if (ArrayUtil.isEmpty(urlArr) == false) {
			this.num_of_urls = urlArr.length;
			build(urlArr);
		}

		if (num_of_urls > 0) {
			noNeedSet = new IntLinkedSet(1025, 1f).setMax(5000);
			parsedSet = new IntKeyLinkedMap<String>(1007, 1f).setMax(1000);
		}
	}

	private void build(String[] urlList) {
		restUrlTable = new PathTree<String>();
		for (String path : urlList) {
			if (StringUtil.isEmpty(path)) {
				continue;
			}

			String[] nodes = StringUtil.split(path, '/');
			for (int k = 0; k < nodes.length; k++) {
				if (nodes[k].startsWith("{")) {
					nodes[k] = "*";
				}
			}
			// a lone wildcard would match every url, so it is skipped
			if (nodes.length == 1 && "*".equals(nodes[0])) {
				continue;
			}
			restUrlTable.insert(nodes, path);
		}
	}

	public String normalize(String url) {
		if (num_of_urls == 0) {
			return url;
		}

		// 변환이 필요하지 않은  url 검사. -> fast!
		if (noNeedSet.contains(url.hashCode())) {
			return url;
		}

		// 캐쉬된 결과에서 찾기. -> fast!
		String newUrl = parsedSet.get(url.hashCode());
		if (newUrl != null) {
			return newUrl;
		}



		// PathTree 에서 찾기.
		newUrl = restUrlTable.find(url);
		// Misses are remembered, so later calls for the same URL skip the tree walk.
		if (newUrl == null) {
			noNeedSet.put(url.hashCode());
			return url;
		}

		parsedSet.put(url.hashCode(), newUrl);
		return newUrl;
	}

}
