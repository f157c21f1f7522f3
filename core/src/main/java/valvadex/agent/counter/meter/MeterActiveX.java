/*
 * Counts incoming transactions by caller. Callers with this agent's product code are counted per
 * object id, every caller with an id is counted per (pcode, okind) group, and callers with no id
 * go to unknown. It also counts SQL calls per connection and HTTP calls per host. reinit must run
 * before any add method, because every map starts null.
 */
package valvadex.agent.counter.meter;

import valvadex.agent.Configure;
import valvadex.lang.PKIND;
import valvadex.lang.ref.INT;
import valvadex.util.IntIntLinkedMap;
import valvadex.util.LinkedMap;

public class MeterActiveX {
	private static MeterActiveX inst = new MeterActiveX();

	public static MeterActiveX getInstance() {
		return inst;
	}

	public int unknown=0;
	Configure conf = Configure.getInstance();

	public IntIntLinkedMap stat_sql;
	public IntIntLinkedMap stat_httpc;
	public IntIntLinkedMap statByOid;
	public LinkedMap<PKIND, INT> statByGroup;
	
	public void addTx(long caller_pcode, int caller_okind, int caller_oid) {
		if (caller_oid == 0) {
			unknown++;
			return;
		}
		
		if (caller_pcode == Configure.PCODE) {
			statByOid.add(caller_oid, 1);

		}
		
		// intern returns the group's INT and creates it through create on first use, so the first
		// call for a group leaves value at 1.
		INT v = statByGroup.intern(new PKIND(caller_pcode, caller_okind));
		v.value++;
	}

	public void reinit() {
		this.statByOid = reset(statByOid);
		// The group map is always rebuilt rather than cleared, with create supplying a zero INT
		// for each new key.
		this.statByGroup = new LinkedMap<PKIND, INT>() {
			protected INT create(PKIND key) {
				return new INT();
			}
		};
		
		stat_sql = reset(stat_sql);
		stat_httpc = reset(stat_httpc);
	}
	/**
	 * An existing map is cleared in place rather than replaced, so other references to that same
	 * object see it emptied.
	 */
	private IntIntLinkedMap reset(IntIntLinkedMap m) {
		if(m==null) 
			m = new IntIntLinkedMap();
		else 
			m.clear();
		return m;
	}

	public void addSql(int dbc) {
		this.stat_sql.add(dbc, 1);
	}

	public void addHttpc(int host) {
		this.stat_httpc.add(host, 1);
	}

	
}
