package valvadex.util;

import java.util.HashMap;

/**
 * Tree of path segments split at '/'. A "*" segment matches any one segment, and a literal
 * segment is preferred over "*". find returns the value of the path that matches every segment.
 */
public class PathTree<V> {
	private Node<V> root = new Node<V>();

	private static class Node<V> {
		HashMap<String, Node<V>> children = new HashMap<String, Node<V>>();
		V value;
	}

	public synchronized void insert(String[] path, V value) {
		Node<V> n = root;
		for (String p : path) {
			Node<V> c = n.children.get(p);
			if (c == null) {
				c = new Node<V>();
				n.children.put(p, c);
			}
			n = c;
		}
		n.value = value;
	}

	public synchronized V find(String path) {
		return find(root, StringUtil.split(path, '/'), 0);
	}

	private V find(Node<V> n, String[] path, int i) {
		if (n == null)
			return null;
		if (i == path.length)
			return n.value;
		V v = find(n.children.get(path[i]), path, i + 1);
		return v != null ? v : find(n.children.get("*"), path, i + 1);
	}
}
