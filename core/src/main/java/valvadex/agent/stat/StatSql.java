package valvadex.agent.stat;

import valvadex.agent.conf.ConfStat;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.StatSqlPack;

/**
 * SQL executions counted per service, SQL and database over a period, at most
 * stat_sql_max_count keys; sent as a StatSqlPack.
 */
public class StatSql {
	private static StatSql instance = new StatSql();

	public static StatSql getInstance() {
		return instance;
	}

	private StatTable table = new StatTable(new String[] { "service", "sql", "dbc" },
			new String[] { "count", "error", "time" });

	public void addSqlTime(int service, int sql, int dbc, int elapsed, boolean err) {
		table.add(ConfStat.stat_sql_max_count, new long[] { service, sql, dbc }, 1, err ? 1 : 0, elapsed);
	}

	void send(long time) {
		StatSqlPack p = new StatSqlPack();
		if (table.flush(p.data)) {
			p.time = time;
			DataPackSender.send(p);
		}
	}
}
