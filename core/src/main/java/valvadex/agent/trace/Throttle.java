/*
 * Decides, by integer hash, whether a request URL or client IP is blocked, whether a URL counts as
 * passing, and whether a service is exempt from blocking by its host or a context prefix. The
 * lists come from comma-separated ConfThrottle strings, parsed once when the class loads. A
 * registered config observer fingerprints six of those settings. Only when the fingerprint changes
 * does it rebuild every list and clear the bounded verdict caches, so cached answers never outlive
 * the lists they came from.
 */
package valvadex.agent.trace;

import java.util.Arrays;
import java.util.HashSet;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfThrottle;
import valvadex.lang.conf.ConfObserver;
import valvadex.util.HashUtil;
import valvadex.util.IPUtil;
import valvadex.util.IntLinkedSet;
import valvadex.util.IntSet;
import valvadex.util.StringUtil;

public class Throttle {
	/**
	 * Verdict caches for isPassing, keyed only by URL hash and capped at 10000 entries each; once
	 * a hash is cached here, its URL string is no longer examined.
	 */
	private static IntLinkedSet passed = new IntLinkedSet().setMax(10000);
	private static IntLinkedSet notKnown = new IntLinkedSet().setMax(10000);
	private static IntSet passingUrlSet = new IntSet();
	private static String[] passingPrefix = new String[0];

	private static boolean blocking_enabled = false;
	private static IntSet blockingUrlSet = new IntSet();
	private static IntSet blockingIPSet = new IntSet();

	private static String[] ignoreContext = new String[0];
	private static IntSet ignoreDomain = new IntSet();
	/**
	 * Memo of isIgnoreBlocking's context-prefix outcome per service hash, capped at 1000 entries
	 * each, holding positive results here and negative results in doneBlockingSet.
	 */
	private static IntLinkedSet ignoreBlockingSet = new IntLinkedSet().setMax(1000);
	private static IntLinkedSet doneBlockingSet = new IntLinkedSet().setMax(1000);

	static Configure conf = Configure.getInstance();
	/**
	 * Fingerprint of the throttle settings at class load; the observer compares a fresh getHash()
	 * against it to skip rebuilds when nothing changed.
	 */
	private static int valueHash = getHash();


	/**
	 * The IP list is checked before the URL list, and either match blocks; blocking_enabled
	 * short-circuits when both lists were empty at the last build.
	 */
	public static boolean isBlocking(int urlhash, int ip) {
		if(blocking_enabled == false) {
			return false;
		}

		if(blockingIPSet.contains(ip)) {
			return true;
		}

		if (blockingUrlSet.contains(urlhash)) {
			return true;
		}

		return false;
	}

	/**
	 * A non-empty throttle_target_urls alone decides the answer: a listed hash returns false and
	 * any other returns true, with no caches touched. Otherwise the order is negative cache,
	 * positive cache, exact hash set, then prefix scan, and the first result is cached; e.g.
	 * prefix "/static" lets "/static/a.css" pass and stores its hash, so the next call returns
	 * from passed without scanning.
	 */
	public static boolean isPassing(int hash, String url) {
		if (ConfThrottle.throttle_target_urls.size() > 0) {
			if (ConfThrottle.throttle_target_urls.contains(hash))
				return false;
			else
				return true;
		}

		if (notKnown.contains(hash)) {
			return false;
		}
		if (passed.contains(hash)) {
			return true;
		}
		if (passingUrlSet.contains(hash)) {
			passed.put(hash);
			return true;
		}
		for (int i = 0; i < passingPrefix.length; i++) {
			if (url.startsWith(passingPrefix[i])) {
				passed.put(hash);
				return true;
			}
		}
		notKnown.put(hash);
		return false;
	}

	/**
	 * Splits on deli, trims each token, drops empty ones and stores HashUtil.hash of the rest; a
	 * null value or null tokenizer result yields an empty set.
	 */
	private static IntSet getThrottleStringToHashSet(String value, String deli) {
		IntSet set = new IntSet();
		if (value != null) {
			String[] vv = StringUtil.tokenizer(value, deli);
			if (vv == null)
				return set;
			for (String x : vv) {
				x = StringUtil.trimToEmpty(x);
				if (x.length() > 0) {
					set.put(HashUtil.hash(x));
				}
			}
		}
		return set;
	}
	/**
	 * Tokens are converted with IPUtil.toInt, and a result of 0 is skipped, so such entries never
	 * reach the block set.
	 */
	private static IntSet getThrottleIP(String value, String deli) {
		IntSet set = new IntSet();
		if (value != null) {
			String[] vv = StringUtil.tokenizer(value, deli);
			if (vv == null)
				return set;
			for (String x : vv) {
				int ip = IPUtil.toInt(StringUtil.trimToEmpty(x));
				if (ip != 0) {
					set.put(ip);
				}
			}
		}
		return set;
	}

	/**
	 * Returns the distinct trimmed, non-empty prefixes; the HashSet drops duplicates and does not
	 * keep the configured order.
	 */
	private static String[] getThrottleIgnorePrefix(String value, String deli) {
		HashSet<String> set = new HashSet<String>();
		if (value != null) {
			String[] vv = StringUtil.tokenizer(value, deli);
			if (vv == null)
				return new String[0];
			for (String x : vv) {
				x = StringUtil.trimToEmpty(x);
				if (x.length() > 0) {
					set.add(x);
				}
			}
		}
		return set.toArray(new String[set.size()]);
	}

	/**
	 * Fingerprint of the six settings that drive the rebuild, in fixed order; throttle_target_urls
	 * is not part of it because isPassing reads it directly on every call.
	 */
	private static int getHash() {
		String k1 = StringUtil.trimEmpty(ConfThrottle.throttle_passing_url);
		String k2 = StringUtil.trimEmpty(ConfThrottle.throttle_passing_url_prefix);
		String k3 = StringUtil.trimEmpty(ConfThrottle.throttle_blocking_url);
		String k4 = StringUtil.trimEmpty(ConfThrottle.throttle_blocking_ip);
		String k5 = StringUtil.trimEmpty(ConfThrottle.throttle_blocking_ignore_domain);
		String k6 = StringUtil.trimEmpty(ConfThrottle.throttle_blocking_ignore_context);

		return Arrays.hashCode(new String[] { k1, k2, k3, k4, k5, k6 });
	}

	static {
		passingUrlSet = getThrottleStringToHashSet(ConfThrottle.throttle_passing_url, ",");
		passingPrefix = getThrottleIgnorePrefix(ConfThrottle.throttle_passing_url_prefix, ",");

		blockingUrlSet = getThrottleStringToHashSet(ConfThrottle.throttle_blocking_url, ",");
		blockingIPSet = getThrottleIP(ConfThrottle.throttle_blocking_ip, ",");
		blocking_enabled = (blockingUrlSet.size() > 0 || blockingIPSet.size() > 0);

		// Kept as raw tokenizer output without trimming; isIgnoreBlocking skips the context check
		// entirely when this is null.
		ignoreContext = StringUtil.tokenizer(ConfThrottle.throttle_blocking_ignore_context, ",");;
		ignoreDomain = getThrottleStringToHashSet(ConfThrottle.throttle_blocking_ignore_domain, ",");

		// The rebuild also clears passed/notKnown and both ignore memos, because they hold
		// verdicts computed from the old lists.
		ConfObserver.add("ThrottleUtil", new Runnable() {
			public void run() {
				int new_hash = getHash();
				if (valueHash != new_hash) {
					valueHash = new_hash;
					passingUrlSet = getThrottleStringToHashSet(ConfThrottle.throttle_passing_url, ",");
					passingPrefix = getThrottleIgnorePrefix(ConfThrottle.throttle_passing_url_prefix, ",");
					passed.clear();
					notKnown.clear();
					blockingUrlSet = getThrottleStringToHashSet(ConfThrottle.throttle_blocking_url, ",");
					blockingIPSet =getThrottleIP(ConfThrottle.throttle_blocking_ip, ",");

					blocking_enabled = (blockingUrlSet.size() > 0 || blockingIPSet.size() > 0);

					ignoreContext = StringUtil.tokenizer(ConfThrottle.throttle_blocking_ignore_context, ",");;
					ignoreDomain = getThrottleStringToHashSet(ConfThrottle.throttle_blocking_ignore_domain, ",");

					ignoreBlockingSet.clear();
					doneBlockingSet.clear();
				}
			}
		});
	}


	/**
	 * A zero host hash skips the domain check. Context prefixes are consulted only through the
	 * memo sets first. For example, with ignore context "/health", service "/health/check" returns
	 * true and its hash goes to ignoreBlockingSet; a non-matching service is stored in
	 * doneBlockingSet and returns false from then on.
	 */
	public static boolean isIgnoreBlocking(int service_hash, String service_name, int http_host) {
		if (http_host != 0) {
			if (ignoreDomain.contains(http_host)) {
				return true;
			}
		}
		if (ignoreContext != null) {
			if (ignoreBlockingSet.contains(service_hash)) {
				return true;
			}
			if (doneBlockingSet.contains(service_hash)) {
				return false;
			}
			for (String ctx : ignoreContext) {
				if (service_name.startsWith(ctx)) {
					ignoreBlockingSet.put(service_hash);
					return true;
				}
			}
			doneBlockingSet.put(service_hash);
		}
		return false;
	}
}
