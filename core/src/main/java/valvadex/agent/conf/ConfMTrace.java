/*
 * Reads the multi-transaction trace settings from a Configure into static fields: the enable flag,
 * the sampling rate, the header key names, the spec and its hash, the stat limits and a custom
 * trace header. Later defaults depend on earlier results, so the order inside apply() matters. The
 * rate is clamped before it drives mtrace_alltx_enabled. mtrace_spec_hash is computed before it
 * drives the stat_service1_enabled default.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.util.HashUtil;

public class ConfMTrace {

	public static boolean mtrace_enabled = false;
	public static int mtrace_basetime = 0;
	public static boolean mtrace_alltx_enabled = false;
	public static int mtrace_rate = 10;
	public static String _trace_mtrace_poid_key = "x-wtap-po";
	public static String _trace_mtrace_caller_key = "x-wtap-mst";
	public static String _trace_mtrace_spec_key1 = "x-wtap-sp1";
	public static String _trace_mtrace_spec_key = "x-wtap-sp";
	public static String _trace_mtrace_callee_key = "x-wtap-tx";

	public static boolean mtrace_callee_txid_enabled = false;
	public static int mtrace_send_url_length = 250;

	public static String mtrace_spec = "";
	public static int mtrace_spec_hash = 0;

	//MTrace Stat
	public static boolean stat_mtrace_enabled = true;
	public static int stat_mtrace_max_count = 7000;
	public static boolean stat_service1_enabled = false;


	public static boolean _custom_trace_header_enabled = false;
	public static String custum_trace_header_key = null;

	
	public static void apply(Configure conf) {

		//MTrace
		mtrace_enabled = conf.getBoolean("mtrace_enabled", false);		
		// The rate is clamped to the range 0..100: 150 becomes 100, and -5 becomes 0.
		mtrace_rate = conf.getInt("mtrace_rate",10);
		if(mtrace_rate>100)
			mtrace_rate=100;
		else if(mtrace_rate<=0)
			mtrace_rate=0;
		// All-transaction tracing defaults to on only when the clamped rate is exactly 100.
		mtrace_alltx_enabled = conf.getBoolean("mtrace_alltx_enabled", mtrace_rate == 100);

		// Only three of the header key fields are re-read here. _trace_mtrace_spec_key and
		// _trace_mtrace_callee_key keep their initial values.
		_trace_mtrace_poid_key = conf.getValue("mtrace_poid_key", "x-wtap-po");
		_trace_mtrace_caller_key = conf.getValue("mtrace_caller_key", "x-wtap-mst");
		_trace_mtrace_spec_key1 = conf.getValue("mtrace_spec_key", "x-wtap-sp1");

		mtrace_spec = conf.getValue("mtrace_spec", "");
		if (mtrace_spec == null || mtrace_spec.length() == 0) {
			mtrace_spec_hash = 0;
		} else {
			// Commas become underscores before hashing, so "a,b" is stored and hashed as "a_b". A
			// hash of 0 stands for "no spec".
			mtrace_spec = mtrace_spec.replace(',', '_');
			mtrace_spec_hash = HashUtil.hash(mtrace_spec);
		}

		//Stat
		stat_mtrace_enabled = conf.getBoolean("stat_mtrace_enabled", mtrace_enabled);
		stat_mtrace_max_count = conf.getInt("stat_mtrace_max_count", 7000);
		mtrace_basetime = conf.getInt("mtrace_basetime",0);

		// The service1 stat defaults to on only when stats and tracing are both on and a spec
		// produced a non-zero hash.
		boolean stat_service1_default = stat_mtrace_enabled && mtrace_enabled && mtrace_spec_hash != 0;
		stat_service1_enabled = conf.getBoolean("stat_service1_enabled", stat_service1_default);

		//Trace header
		custum_trace_header_key=conf.getValue("custum_trace_header_key");
		// The custom header counts as enabled only for a non-null, non-empty key.
		_custom_trace_header_enabled=custum_trace_header_key!=null && custum_trace_header_key.length()>0;

	}
}
