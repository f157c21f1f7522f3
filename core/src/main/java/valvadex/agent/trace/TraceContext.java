/*
 * Holds the mutable state of one traced transaction, including timing, HTTP request data, SQL and
 * HTTP-client counters, and the caller fields used to link transactions across services. The
 * constructor mode picks the profile collector that steps are added to. Outgoing link headers are
 * built by the transfer* methods and cached on first use, and incoming headers are parsed by the
 * set* methods, which swallow any parse error. The process identity string and a bounded cache of
 * parsed caller identities are static and shared by all contexts.
 */
package valvadex.agent.trace;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.lang.PKOID;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.MethodStepX;
import valvadex.lang.step.SqlStepX;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;
import valvadex.util.CastUtil;
import valvadex.util.HashUtil;
import valvadex.util.Hexa32;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.KeyGen;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;

public class TraceContext {
	public boolean isStaticContents;
	public boolean closed = false;

	// MTRACE
	public long mtid;
	public int mdepth;
	public long mcallee;
	public String custid;

	public long mcaller_txid;
	public long mcaller_pcode;
	public int mcaller_okind;
	public int mcaller_oid;
	public String mcaller_spec;
	public int mcaller_url_hash;

	public Thread thread;

	public long txid;
	public long tx_threading_id;

	public IProfileCollector profile;

	public long start_cpu;
	public long start_cpu2;
	public long start_malloc;
	public long start_malloc2;

	public long start_time;

	// HTTP
	public int status;
	public int service_hash;
	public String service_name;
	public String origin_url;
	public int remoteIp;
	public long error;

	public StringBuffer http_url;
	public String http_method;
	public String http_query;
	public String http_content_type;
	// domain
	public String http_host;
	public int http_host_hash;

	// SQL
	public int sql_count;
	public int sql_time;
	public int dbc_time;
	public int executed_sqlhash;

	public SqlStepX sql;

	// HTTPC
	public int httpc_count;
	public int httpc_time;
	public String httpc_url;
	public int httpc_stime;
	public int active_httpc_hash;
	public String httpc_host;
	public int httpc_host_hash;
	public int httpc_port;

	public long userToken;
	public int userAgent;
	public String userAgentString;

	public int referer;
	public String login;

	public int customLeak;

	public boolean debug_sql_call;

	public int profileActive;

	public int jdbc_update_record;
	public int jdbc_identity;

	public TraceContext() {
	}

	/**
	 * Mode 0 shares the single FakeCollector, 1 builds a normal collector, 2 a circular one, and
	 * any other value falls back to normal; the no-arg constructor leaves profile null, so a
	 * collector must be set before profile(Throwable) or step recording is used.
	 */
	public TraceContext(int mode) {
		switch (mode) {
		case 0:
			profile = FakeCollector.instance;
			break;
		case 1:
			profile = new ProfileNormalCollector();
			break;
		case 2:
			profile = new ProfileCircularCollector();
			break;
		default:
			profile = new ProfileNormalCollector();
			break;
		}
	}

	/**
	 * A null id is ignored; otherwise mtid is the 64-bit hash of the id, so the same custom id
	 * produces the same mtid wherever it is applied.
	 */
	public void customTrace(String id) {
		if (id != null) {
			custid = id;
			mtid = HashUtil.hash64(id);
		}
	}

	/**
	 * Milliseconds since start_time narrowed to int; meaningful only after start_time has been
	 * set, e.g. by resetStartTime.
	 */
	public int getElapsedTime() {
		return (int) (System.currentTimeMillis() - start_time);
	}

	public void resetStartTime() {
		start_time = System.currentTimeMillis();
	}

	public int getElapsedTime(long time) {
		return (int) (time - start_time);
	}

	// SQL - RESULT
	public IntKeyLinkedMap<ResultStat> resultsql = new IntKeyLinkedMap<ResultStat>(13, 1.0f).setMax(11);
	public int rs_count;
	public long rs_time;
	public boolean db_opening;

	public Object working_rs;
	public ResultStat working_rstat;

	// for Text Info
	public MapValue fields;

	public Throwable exception;

	public boolean mtid_build_checked;

	public TraceContext parent;

	private String transfer_id = null;
	private String transfer_info = null;

	public int recursive_exec;

	public boolean recursive_alerted;

	public boolean is_async_ctx;

	public boolean socket_connecting;

	public boolean thread_auto_killed;

	public int currentElapsed;

	public MethodStepX childStartStep;

	/**
	 * Copied from the shared Configure when the context is built, so later config changes do not
	 * alter thresholds of contexts already created.
	 */
	public int trace_active_transaction_yellow_time = conf.trace_active_transaction_yellow_time;
	public int trace_active_transaction_red_time = conf.trace_active_transaction_red_time;

	// 1: sql, 2: httpc, 3: db connecting, 4: socket connecting, 0: other
	public byte getActiveStatus() {
		// Checks run in this order, so an open SQL step reports 1 even while an HTTP call hash or
		// a connecting flag is also set.
		if (sql != null)
			return 1;
		else if (active_httpc_hash != 0)
			return 2;
		else if (db_opening)
			return 3;
		else if (socket_connecting)
			return 4;

		return 0;
	}

	public void setExtraField(String key, Value value) {
		if (fields == null)
			fields = new MapValue();

		fields.put(key, value);
	}

	public Value getExtraField(String key) {
		if (fields == null)
			return null;

		return fields.get(key);
	}

	public MapValue extraFields() {
		if (fields == null)
			fields = new MapValue();
		return fields;
	}

	/**
	 * Builds "mtid,depth+1,txid" with Hexa32 ids and caches it, so later changes to mtid or txid
	 * are not reflected; for mdepth 0 the callee receives depth 1, and setTransferMTID_CALLERTX
	 * parses this same layout.
	 */
	public String transferMTID_CALLERTX() {
		if (transfer_id != null)
			return transfer_id;

		StringBuffer sb = new StringBuffer(36);
		sb.append(Hexa32.toString32(mtid));
		sb.append(",");
		sb.append(mdepth + 1);
		sb.append(",");
		sb.append(Hexa32.toString32(txid));

		transfer_id = sb.toString();
		return transfer_id;
	}

	/**
	 * Appends the service name after the spec, cut to mtrace_send_url_length when that length is
	 * positive; transfer_info is shared with transferSPEC_URL1, so whichever of the two runs first
	 * fixes the value both return.
	 */
	public String transferSPEC_URL() {

		if (transfer_info != null)
			return transfer_info;

		StringBuffer sb = new StringBuffer(ConfMTrace.mtrace_send_url_length + 40);
		sb.append(ConfMTrace.mtrace_spec);
		sb.append(",");
		if (ConfMTrace.mtrace_send_url_length > 0) {
			sb.append(StringUtil.limiting(service_name, ConfMTrace.mtrace_send_url_length));
		} else {
			sb.append(service_name);
		}
		transfer_info = sb.toString();
		return transfer_info;
	}

	/**
	 * Sends the decimal service_hash instead of the name; setTransferSPEC_URL1 reads it back with
	 * CastUtil.cint.
	 */
	public String transferSPEC_URL1() {

		if (transfer_info != null)
			return transfer_info;

		StringBuffer sb = new StringBuffer(80);
		sb.append(ConfMTrace.mtrace_spec);
		sb.append(",");
		sb.append(service_hash);
		transfer_info = sb.toString();
		return transfer_info;
	}

	private static String transfer_poid;

	/**
	 * Built lazily once per process and shared by every context; updatePOID must be called to pick
	 * up new PCODE, OKIND or OID values.
	 */
	public static String transferPOID() {
		if (transfer_poid != null)
			return transfer_poid;
		updatePOID();

		return transfer_poid;
	}

	public static void updatePOID() {
		StringBuffer sb = new StringBuffer();
		sb.append(Hexa32.toString32(Configure.PCODE));
		sb.append(",");
		sb.append(Hexa32.toString32(conf.OKIND));
		sb.append(",");
		sb.append(Hexa32.toString32(Configure.OID));
		transfer_poid = sb.toString();
	}

	/**
	 * Parsed caller identities keyed by the raw header string, shared by all contexts and capped
	 * at 100 entries.
	 */
	static private StringKeyLinkedMap<PKOID> poids = new StringKeyLinkedMap<PKOID>().setMax(100);
	/**
	 * Expects three Hexa32 fields "pcode,okind,oid", where an empty field becomes 0, so "x,,y"
	 * gives okind 0. A missing comma or null input throws inside the try and leaves the caller
	 * fields unchanged.
	 */
	public void setCallerPOID(String poidStr) {
		try {
			PKOID poid = poids.get(poidStr);
			if (poid == null) {
				int x = poidStr.indexOf(',');
				String s1 = poidStr.substring(0, x);
				long pcode = (s1.length() == 0) ? 0 : Hexa32.toLong32(s1);
				int y = poidStr.indexOf(',', x + 1);
				s1 = poidStr.substring(x + 1, y);
				int okind = (s1.length() == 0) ? 0 : (int) Hexa32.toLong32(s1);
				s1 = poidStr.substring(y + 1);
				int oid = (s1.length() == 0) ? 0 : (int) Hexa32.toLong32(s1);
				poid = new PKOID(pcode, okind, oid);
				poids.put(poidStr, poid);
			}

			mcaller_pcode = poid.pcode;
			mcaller_okind = poid.okind;
			mcaller_oid = poid.oid;
		} catch (Throwable t) {
		}
	}

	static Configure conf = Configure.getInstance();

	/**
	 * Needs the first comma after index 0. mtid and mtid_build_checked are set even if the rest is
	 * missing, and depth is decimal while the caller txid runs to the next comma or the end.
	 * Because errors are swallowed, fields assigned before a failure stay set.
	 */
	public void setTransferMTID_CALLERTX(String headerString) {
		try {
			int x = headerString.indexOf(',');
			if (x > 0) {
				mtid = Hexa32.toLong32(headerString.substring(0, x));
				mtid_build_checked = true;
				int y = headerString.indexOf(',', x + 1);
				if (y > 0) {
					mdepth = Integer.parseInt(headerString.substring(x + 1, y));
					int z = headerString.indexOf(',', y + 1);
					if (z < 0) {
						mcaller_txid = Hexa32.toLong32(headerString.substring(y + 1));
					} else {
						mcaller_txid = Hexa32.toLong32(headerString.substring(y + 1, z));
					}
				}
			}
		} catch (Throwable t) {
		}
	}

	/**
	 * Splits at the first comma; with no comma, substring(0, -1) throws and nothing is assigned.
	 */
	public void setTransferSPEC_URL1(String headerString) {
		try {
			int y = headerString.indexOf(',');
			mcaller_spec = headerString.substring(0, y);
			mcaller_url_hash = CastUtil.cint(headerString.substring(y + 1));
		} catch (Throwable t) {
		}
	}

	/**
	 * An unparsable id falls back to a fresh KeyGen key, so txid is always assigned.
	 */
	public void setTxid(String myid) {
		try {
			txid = Hexa32.toLong32(myid);
		} catch (Throwable t) {
			txid = KeyGen.next();
		}
	}

	/**
	 * Registered with DataTextAgent.MESSAGE on first use and reused afterwards for every exception
	 * step.
	 */
	private static int exception_hash = 0;

	/**
	 * Records the exception as a message step: its toString, a blank line, then one tab-indented
	 * line per stack frame, added to this context's collector.
	 */
	public void profile(Throwable thro) {
		if (thro == null)
			return;
		StackTraceElement[] se = thro.getStackTrace();
		StringBuffer sb = new StringBuffer();
		sb.append(thro.toString()).append("\n");
		for (int i = 0; i < se.length; i++)
			sb.append("\n\t").append(se[i]);
		if (exception_hash == 0) {
			exception_hash = HashUtil.hash("EXCEPTION");
			DataTextAgent.MESSAGE.add(exception_hash, "EXCEPTION");
		}
		MessageStep m = new valvadex.lang.step.MessageStep();
		m.hash = exception_hash;
		m.desc = sb.toString();

		profile.add(m);
	}

}
