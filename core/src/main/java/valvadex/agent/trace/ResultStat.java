package valvadex.agent.trace;

/**
 * Fetch figures of one SQL in a transaction: rows read through rsnext and the time from the
 * first row to the close. reported is the row count already handed to MeterSQL; first is the
 * start of the fetch in progress.
 */
public class ResultStat {
	public int sql;
	public int dbc;
	public int count;
	public int reported;
	public long time;
	public long first;

	public ResultStat(int sql, int dbc) {
		this.sql = sql;
		this.dbc = dbc;
	}
}
