/*
 * Holds what was captured when a leakable object was created: the error, the dbc and service
 * values, an optional profile and whether a stack trace may be taken. The constructor leaves txid
 * and time unset, and toString prints them only when txid is nonzero.
 */
package valvadex.agent.util;

import java.util.Date;

import valvadex.lang.step.Step;

public class LeakErrorData {
	public Throwable error;
	public int dbc;
	public int service;
	public Step[] profile;
	public boolean canStackTrace;
	public long time;
	public long txid;

	public LeakErrorData(Throwable error, int dbc, int service, Step[] profile, boolean canStackTrace) {
		super();
		this.error = error;
		this.dbc = dbc;
		this.service = service;
		this.profile = profile;
		this.canStackTrace = canStackTrace;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("LeakError[");
		sb.append("error=").append(error);
		sb.append(",dbc=").append(dbc);
		sb.append(",service=").append(service);
		if (profile != null) {
			sb.append(",profile=").append(profile);
		}
		if (txid != 0) {
			sb.append(",txid=").append(txid);
			sb.append(",time=").append(new Date(time));
		}
		sb.append("]");
		return sb.toString();
	}
}
