package valvadex.agent.trace;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import valvadex.agent.Configure;

/**
 * The SQL text of a prepared statement and the values bound to it by index, each cut to
 * profile_sql_param_length, at most sql_param_max of them. toString joins them in index order
 * with sql_param_separator.
 */
public class SqlParameter {
	private static Configure conf = Configure.getInstance();

	private String sql;
	private TreeMap<Integer, String> values = new TreeMap<Integer, String>();

	public void setSql(String sql) {
		this.sql = sql;
	}

	public String getSql() {
		return sql;
	}

	public synchronized void put(int idx, String value) {
		if (values.size() >= conf.sql_param_max && values.containsKey(idx) == false)
			return;
		if (value != null && value.length() > conf.profile_sql_param_length)
			value = value.substring(0, conf.profile_sql_param_length) + "...";
		values.put(idx, value);
	}

	public synchronized void clear() {
		values.clear();
	}

	public synchronized String toString() {
		StringBuffer sb = new StringBuffer();
		Iterator<Map.Entry<Integer, String>> it = values.entrySet().iterator();
		while (it.hasNext()) {
			sb.append(it.next().getValue());
			if (it.hasNext())
				sb.append(conf.sql_param_separator);
		}
		return sb.toString();
	}
}
