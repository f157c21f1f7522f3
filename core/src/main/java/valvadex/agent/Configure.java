/*
 * Holds the agent's settings as one shared set of public fields, rebuilt from a properties file
 * that a background daemon thread checks every five seconds. `getInstance` creates and starts that
 * thread once; each `reload` reads the file, lets `BaseConfig` and system-property substitution
 * adjust the values, then `apply` copies every key into a typed field, clamping or deriving values
 * on the way. After the core fields, the `Conf*` helper classes each apply their own part against
 * the same instance, and `ConfObserver` is run so that registered listeners can pick up the new
 * values. Callers can block in `waitForInit` until the first `apply` has finished.
 */
package valvadex.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import valvadex.agent.conf.ConfApdex;
import valvadex.agent.conf.ConfDebug;
import valvadex.agent.conf.ConfDiskUsage;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.conf.ConfLog;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfMethodStat;
import valvadex.agent.conf.ConfPerfX;
import valvadex.agent.conf.ConfPool;
import valvadex.agent.conf.ConfStat;
import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.conf.ConfThrottle;
import valvadex.agent.conf.ConfUser;
import valvadex.agent.conf.ConfWatchLog;
import valvadex.agent.conf.ConfWeaving;
import valvadex.agent.conf.util.BaseConfig;
import valvadex.agent.conf.util.ConfBaseClientThread;
import valvadex.agent.conf.util.ServiceNameMode;
import valvadex.agent.util.ThreadNameUtil;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.conf.ConfigValueUtil;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.CastUtil;
import valvadex.util.FileUtil;
import valvadex.util.HashUtil;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.IntSet;
import valvadex.util.LinkedSet;
import valvadex.util.StrMatch;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringLinkedSet;
import valvadex.util.StringSet;
import valvadex.util.StringUtil;
import valvadex.util.SystemUtil;
import valvadex.util.ThreadUtil;

/**
 * Runs as its own daemon thread so the settings file keeps being re-read without any caller
 * driving it; all other code reads its public fields directly.
 */
public class Configure extends Thread {

	public static long PCODE; // 프로젝터 코드
	public static int OID; // Object -> ID
	public static boolean TCP_SESSION_ALLOWED = false;
	/**
	 * True only when the `valvadex.play2` system property starts with "2.".
	 */
	public static final boolean PLAY2_ENABLED = System.getProperty("valvadex.play2", "").startsWith("2.");
	/**
	 * Decided once at class load. It switches which file `getPropertyFile` opens and which keys
	 * supply the server host and port, and `apply` forces several features off when it is set.
	 */
	public static boolean MODE_BSM = AgentModeUtil.isBsmMode();

	/**
	 * Filled from the `POD_NAME` environment variable, or `PODNAME` when that is absent. It stays
	 * null when neither is set.
	 */
	public static String POD_NAME;
	/**
	 * Read from the `OKIND` environment variable. When present it is the default for
	 * `valvadex.okind` in `apply`.
	 */
	private static String ENV_OKIND;
	static {
		// Reads the environment only when not on Java 1.5. Any failure is swallowed, so `POD_NAME`
		// and `ENV_OKIND` simply stay null.
		try {
			if (SystemUtil.IS_JAVA_1_5 == false) {
				Map<String, String> m = System.getenv();
				if (m != null) {
					POD_NAME = m.get("POD_NAME");
					if (POD_NAME == null) {
						POD_NAME = m.get("PODNAME");
					}
					ENV_OKIND = m.get("OKIND");
				}
			}
		} catch (Throwable t) {
		}
	}

	/**
	 * Set only at the very end of `apply`, so `waitForInit` returns only after every field and
	 * every `Conf*` helper has been filled at least once.
	 */
	private boolean CONFIG_INITED;

	/**
	 * The single shared instance, created lazily under the class lock in `getInstance`.
	 */
	private static Configure instance = null;

	/**
	 * On the first call this creates the instance, marks it a daemon so it never keeps the JVM
	 * alive, starts its reload loop and names the thread. The fields hold their declared defaults
	 * until the first `reload` completes, whether that comes from the loop after its first
	 * five-second sleep or from another caller.
	 */
	public static final synchronized Configure getInstance() {
		if (instance == null) {
			instance = new Configure();
			instance.setDaemon(true);
			instance.start();
			ThreadNameUtil.valvadex(instance);
		}
		return instance;
	}

	// 자동 설정값
	public int OKIND;
	public String OKIND_NAME;
	public int ONODE;
	public String ONODE_NAME;
	/**
	 * Derived in `apply`: the key `valvadex.micro.enabled` wins, otherwise it follows
	 * `valvadex.kubernetes.enabled`, which itself defaults to whether `POD_NAME` was found.
	 */
	public boolean VALVADEX_MICRO_ENABLED;

	/**
	 * Package-private and without side effects, so `getKeyValueInfo` can build a throwaway
	 * instance holding only the declared defaults, with no thread started.
	 */
	Configure() {
	}

	/**
	 * Builds an instance without starting the reload thread; the argument is ignored.
	 */
	public Configure(boolean b) {
	}

	public boolean _enable_boot_scan = true;
	public boolean _enable_boot_file = true;

	// 기본정보
	public boolean shutdown = false;
	/**
	 * Folded into most feature flags in `apply`: `transaction_enabled`, `sql_enabled`,
	 * `httpc_enabled`, `profile_enabled`, `counter_enabled` and `realtime_user_enabled` are all
	 * forced false when this is false.
	 */
	public boolean enabled = true;
	public String license = "";
	/**
	 * A 64-bit hash of the license string, recomputed on every `apply` so it always matches
	 * `license`.
	 */
	public long license_hash64 = 0;
	public boolean transaction_enabled = true;
	public boolean sql_enabled = true;
	public boolean httpc_enabled = true;
	public boolean profile_enabled = true;
	public boolean circular_profile_enabled = false;
	/**
	 * Derived from `circular_profile_enabled`: it is 2 when that flag is true and 1 otherwise.
	 */
	public int _profile_collecting_mode = 1;

	public boolean counter_enabled = true;
	public boolean realtime_user_enabled = true;
	public boolean active_stack_enabled = true;
	public boolean async_stack_enabled = false;
	public int active_stack_count = 50;
	public int active_stack_second = 10;
	/**
	 * After `apply` this always holds a multiple of 128, rounded down. For example, 200 becomes
	 * 128 and 100 becomes 0.
	 */
	public int cypher_level = 128;
	public int encrypt_level = 2;
	/**
	 * Kept to a multiple of 5000 ms by `apply`, and never zero or negative.
	 */
	public int _counter_interval = 5000;
	public String object_name = null;
	// Network
	public String[] valvadex_server_host = { "127.0.0.1" };
	/**
	 * Used together with whichever host `getValvadexServerHost` returns next.
	 */
	public int valvadex_server_port = 6600;
	public int tcp_so_timeout = 30000;
	public int tcp_connection_timeout = 3000;
	/**
	 * The default is 5 * 1024 * 1024 = 5,242,880 bytes.
	 */
	public int net_send_max_bytes = 5 * 1024 * 1024;
	public int auto_oname_so_timeout = 8000;
	/**
	 * `apply` never lets either send-queue size drop below 10.
	 */
	public int net_send_queue1_size = 256;
	public int net_send_queue2_size = 512;
	// Profile
	public boolean profile_http_header_enabled;
	private static final String DEFAULT_IGNORE_HEADER = "cookie,accept,user-agent,referer";
	/**
	 * Rebuilt on each `apply` from a comma list. The default skips the cookie, accept, user-agent
	 * and referer headers.
	 */
	public StringSet profile_http_header_ignore_keys = new StringSet();
	public String profile_http_header_url_prefix = "/";
	public boolean profile_http_parameter_enabled;
	public String[] profile_http_parameter_keys = null;
	public String profile_http_parameter_url_prefix = "/";
	public boolean profile_connection_open_enabled = true;

	public int profile_step_normal_count = 1000;
	/**
	 * `apply` keeps the order normal <= heavy <= max by lowering the smaller limits, never by
	 * raising the larger ones.
	 */
	public int profile_step_heavy_count = 1020;
	public int profile_step_max_count = 1024;
	public int profile_step_heavy_time = 100;

	public static final int DEFAULT_PROFILE_BASETIME = 500;
	/**
	 * Used only when `profile_basetime` is set to a number. When the key is `auto` or absent, this
	 * keeps its previous value and `auto_profile_basetime` is true.
	 */
	public int profile_basetime = DEFAULT_PROFILE_BASETIME;
	public boolean auto_profile_basetime = true;
	public int cache_pstmt_size = 500;
	public boolean profile_sql_param_enabled = false;
	public boolean profile_sql_resource_enabled = false;
	public boolean profile_method_resource_enabled = false;
	public boolean profile_httpc_resource_enabled = false;

	public boolean _profile_prepare_sql = false;
	public boolean profile_dbc_close = false;
	public boolean profile_method_error_stack = false;
	public int profile_method_error_depth = 50;
	// Trace
	public boolean trace_auto_transaction_enabled = false;
	public boolean trace_auto_transaction_backstack_enabled = true;
	public boolean trace_background_socket_enabled = true;
	public boolean _has_transaction_name_key = false;
	public String trace_transaction_name_header_key;
	public String trace_transaction_name_key;

	public int trace_error_callstack_depth = 50;
	public int trace_active_callstack_depth = 50;
	public int trace_active_transaction_yellow_time = 3000;
	public int trace_active_transaction_red_time = 8000;
	public String trace_http_client_ip_header_key = "x-forwarded-for";
	public boolean has_client_ip_header_key = false;
	public boolean trace_dbc_wrap_enabled = false;
	public boolean trace_dbc_leak_fullstack_enabled = false;
	public boolean trace_dbc_leak_txid_enabled = false;
	public boolean trace_dbc_leak_fullstack_log_enabled = true;
	public boolean trace_dbc_stmt_getcon_enabled = false;
	public boolean trace_sql_wrapper_enabled = false;
	public boolean wrapper_rs_enabled = true;
	public boolean wrapper_stmt_enabled = true;
	public boolean wrapper_pstmt_enabled = true;
	public boolean wrapper_cstmt_enabled = true;
	public String trace_httpc_normalize_urls = "";
	public boolean trace_httpc_normalize_enabled = true;
	public boolean trace_httpc_trim_enabled = false;
	public String[] trace_httpc_normalize_prefix = new String[0];
	public String trace_normalize_urls = "";
	public String[] trace_normalize_prefix = new String[0];
	public boolean trace_normalize_enabled = true;
	public boolean trace_auto_normalize_enabled = true;
	public boolean trace_adhoc_normalize_enabled = true;
	public boolean trace_sql_normalize_enabled = true;
	public boolean trace_component_enabled = true;
	public IntSet trace_ignore_url_set = new IntSet();
	/**
	 * True exactly when `trace_ignore_url_prefix` is non-empty, so callers can skip the prefix
	 * check cheaply.
	 */
	public boolean _is_trace_ignore_url_prefix = false;
	public String trace_ignore_url_prefix = null;
	public boolean profile_custom_leak_enabled = true;

	private final static String DEFAULT_WEB_STATIC_CONTENT_EXTENSIONS = "js, htm, html, gif, png, jpg, css, swf, ico";
	/**
	 * The raw comma list. `setStaticContents` turns it into the lookup set used by
	 * `isStaticContents`.
	 */
	public String web_static_content_extensions = DEFAULT_WEB_STATIC_CONTENT_EXTENSIONS;

	// Error
	public int profile_error_jdbc_fetch_max = 10000;
	public int profile_error_sql_time_max = 30000;
	public int profile_error_httpc_time_max = 10000;
	public int profile_error_tx_time_max = 0; // DEF:Off

	// Service & Server naming
	public int service_name_mode = 0;
	/**
	 * Read from its key only when `service_name_mode` is 4 and clamped to 0 or more. In other
	 * modes it keeps whatever value it had before.
	 */
	public int service_name_index = 0;

	/**
	 * Replaced as a whole on each `apply`, never changed in place, so a reader sees either the old
	 * set or the new one.
	 */
	private Set<String> static_contents = new HashSet();

	public boolean thread_dump_enabled = false;
	public long thread_dump_interval = 3600000L; // 1hour (3600000ms)
	public int thread_dump_cpu = -1;
	public int thread_dump_actx = 300;

	public int boot_redefine_size = 100;

	// counter.procfd
	public boolean counter_procfd_enabled = true;
	public boolean counter_netstat_enabled = false;

	public long realtime_user_thinktime_max = 5 * 60 * 1000;

	public int _profile_position_sql_hash = 0;
	public int _profile_position_httpc_hash = 0;
	public int _profile_position_method_hash = 0;
	public String[] profile_position_sql = new String[0];
	public String[] profile_position_httpc = new String[0];
	public String[] profile_position_method = new String[0];
	public int profile_position_depth = 50;

	public boolean time_sync_enabled = true;
	public long time_sync_interval_ms = 1 * 60 * 60 * 1000L;

	public boolean detect_deadlock_enabled = false;
	public int text_reset = 0;
	public int text_queue_size = 200;
	public int plugin_reload_interval = 20000;
	public boolean plugin_access_jarfiles = false; // default disable
	public boolean auto_oname_enabled = false;
	public String auto_oname_prefix = "agent";
	public int auto_oname_reset = 0;
	
	public int valvadex_name_reset = 0;
	
	public boolean error_snap_enabled = true;
	public boolean transaction_status_error_enable = true;
	public IntSet status_ignore = new IntSet();
	/**
	 * Maps a status code to a set of URL hashes. It is rebuilt only when `status_ignore_set` has a
	 * value; otherwise the previous map is kept.
	 */
	public IntKeyLinkedMap<IntSet> status_ignore_set = new IntKeyLinkedMap<IntSet>();

	public boolean httpc_status_error_enable = true;
	public IntSet httpc_status_ignore = new IntSet();
	public IntKeyLinkedMap<IntSet> httpc_status_ignore_set = new IntKeyLinkedMap<IntSet>();

	public String async_thread_match = "";
	/**
	 * Compiled from the same comma list as `async_thread_match`; it is empty when that key is
	 * empty.
	 */
	public StrMatch[] _async_thread_match_set = new StrMatch[0];
	public IntSet async_thread_parking_class = new IntSet();
	public IntSet async_thread_parking_method = new IntSet();

	public boolean profile_update_count = false;
	public boolean attach_pstmt_enabled = true;

	public int recursive_max = 1000000;
	public long recursive_event_interval = 30000L;


	public long httpc_event_interval = 30000L;
	public boolean httpc_event_enabled = false;
	
	public int heap_event_percent = 90;
	public int heap_event_duration = 30 * 1000;
	public long heap_event_interval = 5 * 60 * 1000;
	public boolean heap_event_enabled = false;
	public String heap_event_action = null;

	public boolean exception_enabled = false;
	public boolean trace_referer_enabled = false;
	public boolean trace_useragent_enabled = true;
	public boolean dbc_dup_event_enabled = false;
	public boolean dbc_dup_event_fullstack_enabled = false;
	public boolean profile_from_stack_enabled = false;
	public boolean trace_cpu_endpoint_enabled = true;
	public boolean trace_cpu_step_enabled = true;
	public boolean trace_malloc_endpoint_enabled = false;
	public boolean trace_malloc_step_enabled = false;
	public int profile_sql_param_length = 40;
	public boolean sql_param_sample_enabled = false;
	public String profile_sql_param_encoding = "";
	/**
	 * Set from two keys by `apply`: 1 means neither, 2 means dump only, 3 means encoding only, 4
	 * means both.
	 */
	public int _sql_param_dump_mode = 0;
	public StringLinkedSet dbpool_ignore_method = new StringLinkedSet();
	public IntSet biz_exceptions = new IntSet();
	/**
	 * True only when `biz_exceptions` yielded at least one entry, so callers can skip the set
	 * lookup.
	 */
	public boolean _enable_biz_exceptions = false;
	public IntSet ignore_exceptions = new IntSet();
	public boolean _enable_ignore_exceptions = false;

	public int stacklog_socket_port = 0;

	public boolean jmx_threadpool_enabled = false;
	public String jmx_threadpool_objectname = "Catalina:type=Executor,*";
	public String jmx_threadpool_atter_activecount = "activeCount";
	public String jmx_threadpool_atter_queuesize = "queueSize";
	public boolean jmx_threadpool_detail_enabled = true;

	public boolean active_stack_prefx_enabled = false;
	public int auto_thread_kill_elapsed = 0;
	public boolean auto_thread_kill_warning_enabled = true;
	public int auto_thread_kill_event_interval = 1000;

	public IntSet auto_thread_kill_domain = new IntSet();
	public long tx_active_timeout = 0;

	public long long_active_alert_limit = 0;
	public long long_active_alert_interval = 30 * 1000;
	public IntSet ignore_long_active = new IntSet();
	
	public boolean heapdump_enabled = false;
	public String http_request_encoding = null;
	public boolean _has_request_encoding = false;

	public boolean tx_caller_meter_enabled = false;
	public boolean sql_dbc_meter_enabled = false;	
	public boolean httpc_host_meter_enabled = false;	
	public boolean actx_meter_enabled = false;
	
	public boolean profile_exception_stack = false;
	public boolean jdbc_edb_multi_url_enabled = false;
	public boolean confbase_enabled = false;
	public String confbase_id = "";
	public String confbase_host = "";
	public int confbase_port = 6800;
	public String master_agent_host = "valvadex-master-agent.valvadex-monitoring.svc.cluster.local";
	public int master_agent_port = 6600;
	
	public boolean bizmon_enabled = false;

	public byte counter_version = 2;
	public boolean trace_socket_timeout_enabled = false;
	public boolean log_overflow_enabled = true;
	
	/**
	 * Stored as a long but read through `getInt` in `apply`, so a configured value must fit in an
	 * int.
	 */
	public long boot_wait_time = 20000L;
	public long was_init_wait_time = 30000L;
	public boolean profile_origin_url_enabled = true;
	public boolean profile_concern_error_enabled = false;

	public boolean view_class_detail_enabled = false;
	public int http_query_max_length = 256;
	public boolean active_http_query_enabled = true;
	
	public int sql_param_max = 128;
	public String sql_param_separator = ",";
	

	/**
	 * Polls every five seconds for as long as `running` is true. Every error from `reload` is
	 * swallowed so that one bad load does not stop later ones.
	 */
	@Override
	public void run() {
		while (running) {
			ThreadUtil.sleep(5000);
			try {
				reload();
			} catch (Throwable th) {
			}
		}
	}

	/**
	 * Starts at -1 so the first `reload` always loads. `File.lastModified` returns 0 for a missing
	 * file, never -1.
	 */
	private long last_load_time = -1;
	private long last_base_time = 0;
	/**
	 * Replaced with a new object on each `reload`, not merged, so a key removed from the file
	 * falls back to its default on the next `apply`.
	 */
	public Properties property = new Properties();

	/**
	 * The reload loop keeps running while this is true.
	 */
	private boolean running = true;

	public static void main(String[] args) {

		Configure conf = Configure.getInstance();
		conf.property.put("async_thread_parking_class", "java.lang.Object,java.lang.Thread");
		conf.property.put("async_thread_parking_method", "wait,sleep");
		conf.property.put("async_thread_match", "io.valvadex.*");
		System.out.println(conf.async_thread_parking_class);
		System.out.println(conf.async_thread_parking_method);

	}

	/**
	 * Cached file and home directory. `getPropertyFile` recomputes both whenever the cache is
	 * empty or the home is still ".".
	 */
	File propFile = null;
	String home = ".";

	/**
	 * With no system properties set, this resolves to `./valvadex.conf`. Because of the "." check,
	 * that default case is recomputed on every call, so a home property set later is still picked
	 * up.
	 */
	public File getPropertyFile() {
		if (propFile == null || ".".equals(home)) {
			if (MODE_BSM) {
				// In BSM mode `bsm.home` wins and `valvadex.home` is the fallback. The file name
				// comes from `bsm.config`.
				if (System.getProperty("bsm.home") == null) home = System.getProperty("valvadex.home", ".");
				else home = System.getProperty("bsm.home", ".");
				String s = System.getProperty("bsm.config", "bsm.conf");
				propFile = new File(home, s.trim());
			} else {
				home = System.getProperty("valvadex.home", ".");
				String s = System.getProperty("valvadex.config", "valvadex.conf");
				propFile = new File(home, s.trim());
			}
		}
		return propFile;
	}

	/**
	 * Synchronized so that the reload thread and direct callers never apply at the same time. It
	 * returns false when nothing changed and true after a full re-apply and observer run.
	 */
	public synchronized boolean reload() {
		File file = getPropertyFile();

		// A reload happens when either the file's timestamp or the base configuration's timestamp
		// moves. A file that was deleted and shows 0 triggers one more load, with empty contents.
		if (file.lastModified() == last_load_time && BaseConfig.filetime == last_base_time)
			return false;

		last_load_time = file.lastModified();
		last_base_time = BaseConfig.filetime;

		// A file that is missing or unreadable yields an empty set, so every field is reset to its
		// default rather than left at its old value.
		Properties temp = new Properties();
		if (file.canRead()) {

			FileInputStream in = null;
			try {
				in = new FileInputStream(file);
				temp.load(in);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				FileUtil.close(in);
			}
		}
		// When base configuration exists, `BaseConfig.create` combines it with the file values
		// before system-property placeholders are substituted.
		if (BaseConfig.property == null)
			property = ConfigValueUtil.replaceSysProp(temp);
		else {
			temp = BaseConfig.create(temp);
			property = ConfigValueUtil.replaceSysProp(temp);
		}
		// Must run before the confbase and observer steps, because both depend on the freshly
		// applied fields.
		apply();

		// confbase 사용 시 클라이언트 스레드 시작
		if (confbase_enabled) {
			// Only obtaining the instance is needed here; repeated reloads are expected to reuse
			// the same client thread rather than start new ones.
			ConfBaseClientThread.getInstance();
		}

		// 변경된 설정값을 등록된 observer instance 에 재설정

		ConfObserver.run();
		// Observers run only after a real change, because the early return above skips them.
		return true;
	}

	/**
	 * Reads every key with its hard-coded default. Once an earlier apply has set `shutdown`, it
	 * returns immediately, so later reloads leave all fields frozen.
	 */
	private void apply() {
		if (shutdown)
			return;

		// Read first, because `enabled` and, through it, the feature flags below depend on it.
		shutdown = getBoolean("shutdown", false);
		// `shutdown=true` forces `enabled` off. If `enabled` is absent, the key `valvadex.enabled`
		// is used, and after that true.
		enabled = !shutdown && getBoolean("enabled", getBoolean("valvadex.enabled", true));
		// `valvadex.project.token` takes precedence over `license` when both are present.
		license = getValue("valvadex.project.token", getValue("license", ""));
		// The hash is recomputed from the resolved license so the two never disagree.
		license_hash64 = license == null ? 0 : HashUtil.hash64(license);

		// flag
		transaction_enabled = enabled && getBoolean("transaction_enabled", true);
		// Each flag is the global `enabled` ANDed with its own key, so turning `enabled` off
		// disables them all whatever their own keys say.
		sql_enabled = enabled && getBoolean("sql_enabled", true);
		httpc_enabled = enabled && getBoolean("httpc_enabled", true);

		profile_enabled = enabled && getBoolean("profile_enabled", true);
		counter_enabled = enabled && getBoolean("counter_enabled", true);
		counter_version = (byte) getInt("counter_version", 2);
		realtime_user_enabled = enabled && getBoolean("realtime_user_enabled", true);
		active_stack_enabled = getBoolean("active_stack_enabled", true);
		async_stack_enabled = getBoolean("async_stack_enabled", false);
		active_stack_second = getInt("active_stack_second", 10);
		active_stack_count = getInt("active_stack_count", 50);
		cypher_level = getInt("cypher_level", 128);
		// Integer division rounds down to a multiple of 128. For example, 300 / 128 * 128 gives
		// 256.
		cypher_level = cypher_level / 128 * 128;

		// Any failure while deriving these auto values is swallowed, leaving the fields as they
		// were before.
		try {
			// auto-value
			OKIND_NAME = getValue("valvadex.okind", ENV_OKIND != null ? ENV_OKIND : cutOut(POD_NAME, "-"));
			// Falls back through `valvadex.okind`, then the `OKIND` environment variable, then the
			// pod name cut at its last '-'. For example, "web-7f9c-x2k" gives "web-7f9c". An empty
			// name hashes to 0.
			OKIND = StringUtil.isEmpty(OKIND_NAME) ? 0 : HashUtil.hash(OKIND_NAME);

			// Falls back through the `valvadex.onode` key, then the `NODE_NAME` and `NODE_IP`
			// environment variables, in that order.
			ONODE_NAME = getValue("valvadex.onode");
			if (ONODE_NAME == null)
				ONODE_NAME = System.getenv("NODE_NAME");
			if (ONODE_NAME == null)
				ONODE_NAME = System.getenv("NODE_IP");
			ONODE = StringUtil.isEmpty(ONODE_NAME) ? 0 : HashUtil.hash(ONODE_NAME);		
		} catch (Throwable t) {
		}
		// Defaults to true when a pod name was found in the environment, and the micro flag below
		// defaults to this result.
		boolean kube = getBoolean("valvadex.kubernetes.enabled", POD_NAME != null);
		VALVADEX_MICRO_ENABLED = getBoolean("valvadex.micro.enabled", kube);

		trace_transaction_name_header_key = getValue("trace_transaction_name_header_key", null);
		trace_transaction_name_key = getValue("trace_transaction_name_key");
		// True when either name key has text, so callers can test one boolean instead of two
		// strings.
		_has_transaction_name_key = StringUtil.isNotEmpty(trace_transaction_name_header_key)
				|| StringUtil.isNotEmpty(trace_transaction_name_key);

		web_static_content_extensions = getValue("web_static_content_extensions",
				DEFAULT_WEB_STATIC_CONTENT_EXTENSIONS);
		trace_auto_transaction_enabled = getBoolean("trace_auto_transaction_enabled", false);
		trace_auto_transaction_backstack_enabled = getBoolean("trace_auto_transaction_backstack_enabled", true);
		trace_background_socket_enabled = getBoolean("trace_background_socket_enabled", true);
		trace_error_callstack_depth = getInt("trace_error_callstack_depth", 50);
		trace_active_callstack_depth = getInt("trace_active_callstack_depth", 50);
		trace_active_transaction_yellow_time = getInt("trace_active_transaction_yellow_time", 3000);
		trace_active_transaction_red_time = getInt("trace_active_transaction_red_time", 8000);
		trace_sql_wrapper_enabled = getBoolean("trace_sql_wrapper_enabled", false);
		// Leak tracing and the SQL wrapper both need connections to be wrapped, so either one
		// turns wrapping on.
		trace_dbc_wrap_enabled = trace_sql_wrapper_enabled || getBoolean("trace_dbc_leak_enabled", false);
		trace_dbc_leak_txid_enabled = getBoolean("trace_dbc_leak_txid_enabled", false);
		trace_dbc_leak_fullstack_enabled = getBoolean("trace_dbc_leak_fullstack_enabled", false);
		trace_dbc_leak_fullstack_log_enabled = getBoolean("trace_dbc_leak_fullstack_log_enabled", true);
		trace_dbc_stmt_getcon_enabled = getBoolean("trace_dbc_stmt_getcon_enabled", false);
		wrapper_rs_enabled = getBoolean("wrapper_rs_enabled", true);
		wrapper_stmt_enabled = getBoolean("wrapper_stmt_enabled", true);
		wrapper_pstmt_enabled = getBoolean("wrapper_pstmt_enabled", true);
		wrapper_cstmt_enabled = getBoolean("wrapper_cstmt_enabled", true);
		trace_httpc_normalize_urls = getValue("trace_httpc_normalize_urls", "");
		trace_httpc_trim_enabled = getBoolean("trace_httpc_trim_enabled", false);
		trace_httpc_normalize_enabled = getBoolean("trace_httpc_normalize_enabled", true);
		trace_httpc_normalize_prefix = getStringSet("trace_httpc_normalize_prefix", "", ",").getArray();
		trace_normalize_urls = getValue("trace_normalize_urls", "");
		trace_normalize_prefix = getStringSet("trace_normalize_prefix", "", ",").getArray();
		trace_normalize_enabled = getBoolean("trace_normalize_enabled", true);
		// Defaults to off when the `valvadex.play2` property marks a 2.x version, and to on
		// otherwise.
		trace_auto_normalize_enabled = getBoolean("trace_auto_normalize_enabled", !PLAY2_ENABLED);
		trace_sql_normalize_enabled = getBoolean("trace_sql_normalize_enabled", true);
		trace_adhoc_normalize_enabled = getBoolean("trace_adhoc_normalize_enabled", true);
		
		trace_component_enabled = getBoolean("trace_component_enabled", true);
		// Stores hashes of the trimmed URLs, not the strings themselves; blank entries are
		// skipped.
		trace_ignore_url_set = toHashSet("trace_ignore_url_set", "");
		trace_ignore_url_prefix = getValue("trace_ignore_url_prefix", "");
		_is_trace_ignore_url_prefix = StringUtil.isNotEmpty(trace_ignore_url_prefix);

		object_name = getValue("object_name");

		StringLinkedSet set = null;

		// In BSM mode the host list comes from the `bsm.*` keys, otherwise from `valvadex.*`. Both
		// are split on '/', ':' and ','.
		if (MODE_BSM) {
			set = getStringSet("bsm.server.host", "127.0.0.1", "/:,");
			valvadex_server_port = getInt("bsm.server.port", 6600);
		} else {
			set = toStringSet(getValue("valvadex.server.host", "127.0.0.1"), "/:,");
			valvadex_server_port = getInt("valvadex.server.port", 6600);
		}
		// An empty host list is replaced with the loopback address, so `getValvadexServerHost`
		// always has at least one entry.
		if (set == null || set.size() == 0)
			valvadex_server_host = new String[] { "127.0.0.1" };
		else
			valvadex_server_host = set.getArray();
		// Timeouts are in milliseconds and are taken as given, with no range checks.
		tcp_connection_timeout = getInt("tcp_connection_timeout", 3000);
		tcp_so_timeout = getInt("tcp_so_timeout", 30000);
		auto_oname_so_timeout = getInt("auto_oname_so_timeout", 8000);
		time_sync_enabled = getBoolean("time_sync_enabled", true);
		time_sync_interval_ms = getLong("time_sync_interval_ms", 3600000L);
		net_send_max_bytes = getInt("net_send_max_bytes", 5 * 1024 * 1024);
		net_send_queue1_size = getInt("net_send_queue1_size", 256);
		net_send_queue2_size = getInt("net_send_queue2_size", 512);

		// Clamps both queue sizes to at least 10, so a value such as 0 or -5 becomes 10.
		if (net_send_queue1_size < 10)
			net_send_queue1_size = 10;

		if (net_send_queue2_size < 10)
			net_send_queue2_size = 10;

		profile_http_header_enabled = getBoolean("profile_http_header_enabled", false);
		// The value is split on commas into the set of header names that are not recorded.
		profile_http_header_ignore_keys = new StringSet(
				StringUtil.tokenizer(getValue("profile_http_header_ignore_keys", DEFAULT_IGNORE_HEADER), ","));
		profile_http_parameter_enabled = getBoolean("profile_http_parameter_enabled", false);
		// With no `profile_http_parameter_keys` key, this gets whatever `tokenizer` returns for
		// null; no default list is supplied.
		profile_http_parameter_keys = StringUtil.tokenizer(getValue("profile_http_parameter_keys"), ",");
		profile_http_parameter_url_prefix = getValue("profile_http_parameter_url_prefix", "/");

		profile_http_header_url_prefix = getValue("profile_http_header_url_prefix", "/");

		profile_connection_open_enabled = getBoolean("profile_connection_open_enabled", true);
		profile_sql_param_enabled = getBoolean("profile_sql_param_enabled", false);
		sql_param_sample_enabled = getBoolean("sql_param_sample_enabled", false);
		profile_sql_resource_enabled = getBoolean("profile_sql_resource_enabled", false);
		profile_method_resource_enabled = getBoolean("profile_method_resource_enabled", false);
		profile_httpc_resource_enabled = getBoolean("profile_httpc_resource_enabled", false);
		profile_custom_leak_enabled = getBoolean("profile_custom_leak_enabled", true);

		// The mode name is mapped to a number, with "full" as the default name.
		service_name_mode = ServiceNameMode.getMode(getValue("service_name_mode", "full"));
		// Only mode 4 uses an index; any other mode leaves `service_name_index` untouched.
		if (service_name_mode == 4) {
			service_name_index = Math.max(0, getInt("service_name_index", 0));
		}

		profile_step_normal_count = getInt("profile_step_normal_count", 1000);
		profile_step_heavy_count = getInt("profile_step_heavy_count", 1020);
		profile_step_max_count = getInt("profile_step_max_count", 1024);
		profile_step_heavy_time = getInt("profile_step_heavy_time", 100);

		// Applied in order, heavy before normal. For example, max 500 with heavy 1020 and normal
		// 1000 ends as 500, 500 and 500.
		if (profile_step_heavy_count > profile_step_max_count)
			profile_step_heavy_count = profile_step_max_count;
		if (profile_step_normal_count > profile_step_heavy_count)
			profile_step_normal_count = profile_step_heavy_count;

		// "auto", in any letter case, or a missing key selects automatic mode and leaves
		// `profile_basetime` at its previous value.
		if ("auto".equalsIgnoreCase(getValue("profile_basetime", "auto"))) {
			auto_profile_basetime = true;
		} else {
			auto_profile_basetime = false;
			// An unparsable or negative value comes back as -1 and is then replaced by the 500 ms
			// default.
			profile_basetime = getInt("profile_basetime", -1);
			if (profile_basetime < 0)
				profile_basetime = DEFAULT_PROFILE_BASETIME;
		}

		trace_http_client_ip_header_key = getValue("trace_http_client_ip_header_key", "x-forwarded-for");
		// An empty header key turns client-IP header lookup off.
		has_client_ip_header_key = StringUtil.isNotEmpty(trace_http_client_ip_header_key);

		profile_error_jdbc_fetch_max = getInt("profile_error_jdbc_fetch_max", 10000);
		profile_error_sql_time_max = getInt("profile_error_sql_time_max", 30000);
		profile_error_httpc_time_max = getInt("profile_error_httpc_time_max", 10000);
		profile_error_tx_time_max = getInt("profile_error_tx_time_max", 0);

		thread_dump_enabled = getBoolean("thread_dump_enabled", false);
		thread_dump_interval = getLong("thread_dump_interval", 3600000L);
		thread_dump_cpu = getInt("thread_dump_cpu", -1);
		thread_dump_actx = getInt("thread_dump_actx", 300);

		// Rounds down to a 5000 ms step. For example, 12000 becomes 10000, and 3000 becomes 0,
		// which the next check turns back into 5000.
		_counter_interval = getInt("_counter_interval", 5000) / 5000 * 5000;
		if (_counter_interval <= 0)
			_counter_interval = 5000;

		encrypt_level = getInt("encrypt_level", 2);
		boot_redefine_size = getInt("boot_redefine_size", 100);

		// Must come after `web_static_content_extensions` is read above, because it parses that
		// field.
		setStaticContents();

		counter_netstat_enabled = getBoolean("counter_netstat_enabled", false);
		counter_procfd_enabled = getBoolean("counter_procfd_enabled", true);

		realtime_user_thinktime_max = getInt("realtime_user_thinktime_max", 300000);

		_profile_prepare_sql = getBoolean("_profile_prepare_sql", false);
		profile_dbc_close = getBoolean("profile_dbc_close", false);
		// Each hash is of the raw key value and is refreshed only when its list is non-empty. An
		// emptied list leaves the previous hash in place.
		try {
			profile_position_httpc = getStringSet("profile_position_httpc", "", ",").getArray();
			if (profile_position_httpc.length > 0) {
				_profile_position_httpc_hash = HashUtil.hash(getValue("profile_position_httpc", ""));
			}
			profile_position_sql = getStringSet("profile_position_sql", "", ",").getArray();
			if (profile_position_sql.length > 0) {
				_profile_position_sql_hash = HashUtil.hash(getValue("profile_position_sql", ""));
			}
			profile_position_method = getStringSet("profile_position_method", "", ",").getArray();
			if (profile_position_method.length > 0) {
				_profile_position_method_hash = HashUtil.hash(getValue("profile_position_method", ""));
			}
		} catch (Throwable t) {
		}

		// Read outside the try block above, so it is set even if building the position lists
		// failed.
		profile_position_depth = getInt("profile_position_depth", 50);

		detect_deadlock_enabled = getBoolean("detect_deadlock_enabled", false);
		text_reset = getInt("text_reset", 0);
		text_queue_size = getInt("text_queue_size", 200);
		plugin_reload_interval = getInt("plugin_reload_interval", 20000);
		// Intervals under three seconds are raised to 3000 ms.
		if (plugin_reload_interval < 3000)
			plugin_reload_interval = 3000;
		plugin_access_jarfiles = getBoolean("plugin_access_jarfiles", false);
		auto_oname_enabled = getBoolean("auto_oname_enabled", false);
		auto_oname_prefix = getValue("auto_oname_prefix", "agent");
		// The field is fed from the key `auto_oname_ver`, not from a key matching the field's
		// name.
		auto_oname_reset = getInt("auto_oname_ver", 0);
		valvadex_name_reset = getInt("valvadex_name_reset", 0);
		error_snap_enabled = getBoolean("error_snap_enabled", true);
		transaction_status_error_enable = getBoolean("transaction_status_error_enable", true);
		// Non-numeric entries are dropped, so "404, x, 500" gives {404, 500}.
		status_ignore = getIntSet("status_ignore", "", ",");
		// Passing the current map means an absent key keeps the previous rules rather than
		// clearing them.
		this.status_ignore_set = load_status_ignore_set("status_ignore_set", status_ignore_set);

		httpc_status_error_enable = getBoolean("httpc_status_error_enable", true);
		httpc_status_ignore = getIntSet("httpc_status_ignore", "", ",");
		this.httpc_status_ignore_set = load_status_ignore_set("httpc_status_ignore_set", httpc_status_ignore_set);

		async_thread_match = getValue("async_thread_match", "");
		// Both fields come from the same key: the raw string is kept above, and here it is
		// compiled into matchers.
		_async_thread_match_set = getStrMatchArray("async_thread_match", "", ",");
		// These sets hold `String.hashCode` values of the untrimmed entries. The defaults name the
		// parking class `sun.misc.Unsafe` and the method `park`.
		async_thread_parking_class = getStringHashCodeSet("async_thread_parking_class", "sun.misc.Unsafe", ",");
		async_thread_parking_method = getStringHashCodeSet("async_thread_parking_method", "park", ",");

		profile_update_count = getBoolean("profile_update_count", false);
		attach_pstmt_enabled = getBoolean("attach_pstmt_enabled", true);
		cache_pstmt_size = getInt("cache_pstmt_size", 500);
		_enable_boot_scan = getBoolean("_enable_boot_scan", true);
		_enable_boot_file = getBoolean("_enable_boot_file", true);

		recursive_max = getInt("recursive_max", 1000000);

		recursive_event_interval = getLong("recursive_event_interval", 30000L);

		httpc_event_interval = getLong("httpc_event_interval", 30000L);
		httpc_event_enabled = getBoolean("httpc_event_enabled", false);
		
		heap_event_percent = getInt("heap_event_percent", 90);
		heap_event_duration = getInt("heap_event_duration", 30 * 1000);
		heap_event_interval = getLong("heap_event_interval", 5 * 60 * 1000);
		heap_event_enabled = getBoolean("heap_event_enabled", false);
		heap_event_action = getValue("heap_event_action", "");

		dbc_dup_event_enabled = getBoolean("dbc_dup_event_enabled", false);
		dbc_dup_event_fullstack_enabled = getBoolean("dbc_dup_event_fullstack_enabled", false);
		exception_enabled = getBoolean("exception.enabled", false);

		trace_useragent_enabled = getBoolean("trace_useragent_enabled", true);
		trace_referer_enabled = getBoolean("trace_referer_enabled", false);
		profile_from_stack_enabled = getBoolean("profile_from_stack_enabled", false);
		// An ordered set of trimmed, non-empty method names.
		dbpool_ignore_method = getStringSet("dbpool_ignore_method", "", ",");

		// Applied after the keys are read, so in BSM mode these values win over anything in the
		// file.
		if (MODE_BSM) {
			realtime_user_enabled = false;
			_enable_boot_file = false;
			active_stack_enabled = false;
			async_stack_enabled = false;
			trace_referer_enabled = true;
		}
		
		// Only this flag decides the collecting mode: true gives mode 2, and false or absent gives
		// mode 1.
		circular_profile_enabled =  getBoolean("circular_profile_enabled", false);
		if (circular_profile_enabled ==true) {
			_profile_collecting_mode = 2;
		} else {
			_profile_collecting_mode = 1;
		}
		
		// `trace_cpu_enabled` only supplies the default for the endpoint flag; step tracing also
		// needs the endpoint flag, so step implies endpoint.
		boolean trace_cpu_enabled = getBoolean("trace_cpu_enabled", true);
		trace_cpu_endpoint_enabled = getBoolean("trace_cpu_endpoint_enabled", trace_cpu_enabled);
		trace_cpu_step_enabled = getBoolean("trace_cpu_step_enabled", true) && trace_cpu_endpoint_enabled;

		boolean trace_malloc_enabled = getBoolean("trace_malloc_enabled", false);

		// Same pattern as the CPU flags, but malloc tracing is off by default at both levels.
		trace_malloc_endpoint_enabled = getBoolean("trace_malloc_endpoint_enabled", trace_malloc_enabled);
		trace_malloc_step_enabled = getBoolean("trace_malloc_step_enabled", false) && trace_malloc_endpoint_enabled;

		profile_sql_param_length = getInt("profile_sql_param_length", 40);

		profile_sql_param_encoding = getValue("profile_sql_param_encoding", "");
		// Together with the dump flag, this picks one of four dump modes below.
		boolean has_encoding = StringUtil.isNotEmpty(profile_sql_param_encoding);
		boolean dump_enabled = getBoolean("profile_sql_param_dump_enabled", false);
		if (has_encoding && dump_enabled) {
			_sql_param_dump_mode = 4;
		} else if (has_encoding) {
			_sql_param_dump_mode = 3;
		} else if (dump_enabled) {
			_sql_param_dump_mode = 2;
		} else {
			_sql_param_dump_mode = 1;
		}

		// Exception class names are stored as untrimmed `String.hashCode` values, so a name with a
		// space after a comma hashes differently from the bare name.
		biz_exceptions = getStringHashCodeSet("biz_exceptions", "", ",");
		_enable_biz_exceptions = biz_exceptions != null && biz_exceptions.size() > 0;
		ignore_exceptions = getStringHashCodeSet("ignore_exceptions", "", ",");
		_enable_ignore_exceptions = ignore_exceptions != null && ignore_exceptions.size() > 0;

		stacklog_socket_port = getInt("stacklog_socket_port", 0);

		jmx_threadpool_enabled = getBoolean("jmx_threadpool_enabled", false);
		jmx_threadpool_objectname = getValue("jmx_threadpool_objectname", "Catalina:type=Executor,*");
		// A blank object name disables thread-pool polling even when the enable flag is true.
		if (StringUtil.isEmpty(jmx_threadpool_objectname))
			jmx_threadpool_enabled = false;
		jmx_threadpool_atter_activecount = getValue("jmx_threadpool_atter_activecount", "activeCount");
		jmx_threadpool_atter_queuesize = getValue("jmx_threadpool_atter_queuesize", "queueSize");
		jmx_threadpool_detail_enabled = getBoolean("jmx_threadpool_detail_enabled", true);

		active_stack_prefx_enabled = getBoolean("active_stack_prefx_enabled", false);
		auto_thread_kill_elapsed = getInt("auto_thread_kill_elapsed", 0);
		auto_thread_kill_warning_enabled = getBoolean("auto_thread_kill_warning_enabled", true);
		auto_thread_kill_event_interval = getInt("auto_thread_kill_event_interval", 1000);
		auto_thread_kill_domain = getStringHashSet("auto_thread_kill_domain", "", ",");

		// Read only to supply the default below, where it counts only when Play 2 is enabled;
		// otherwise the timeout defaults to 0.
		long play2_max_active_time = getLong("play2_max_active_time", 60 * 60 * 1000);
		tx_active_timeout = getLong("tx_active_timeout", PLAY2_ENABLED ? play2_max_active_time : 0);

		long_active_alert_limit = getLong("long_active_alert_limit", 0);
		long_active_alert_interval = getLong("long_active_alert_interval", 30 * 1000);		
		ignore_long_active = getStringHashSet("ignore_long_active", "", ",");
		heapdump_enabled = getBoolean("heapdump_enabled", false);
		http_request_encoding = getValue("http_request_encoding");
		_has_request_encoding = StringUtil.isNotEmpty(http_request_encoding);

		sql_dbc_meter_enabled = getBoolean("sql_dbc_meter_enabled", false);
		httpc_host_meter_enabled = getBoolean("httpc_host_meter_enabled", false);
		tx_caller_meter_enabled = getBoolean("tx_caller_meter_enabled", false);
		actx_meter_enabled = getBoolean("actx_meter_enabled", false);

		profile_exception_stack = getBoolean("profile_exception_stack", false);
		// Defaults to `profile_exception_stack`, so that older key still turns method error stacks
		// on.
		profile_method_error_stack = getBoolean("profile_method_error_stack", profile_exception_stack);
		profile_method_error_depth = getInt("profile_method_error_depth", 50);

		jdbc_edb_multi_url_enabled = getBoolean("jdbc_edb_multi_url_enabled", false);
		confbase_enabled = getBoolean("confbase_enabled", false);
		confbase_id = getValue("confbase_id", "");
		confbase_host = getValue("confbase_host", "");
		confbase_port = getInt("confbase_port", 6800);
		
		master_agent_host = getValue("master_agent_host", "valvadex-master-agent.valvadex-monitoring.svc.cluster.local");
		master_agent_port = getInt("master_agent_port", 6600);
		
		bizmon_enabled = getBoolean("bizmon_enabled", false);
		trace_socket_timeout_enabled = getBoolean("trace_socket_timeout_enabled", false);
		log_overflow_enabled = getBoolean("log_overflow_enabled", true);
		// Both wait times go through `getInt`, so values above the int range fall back to the
		// defaults.
		boot_wait_time = getInt("boot_wait_time", 20000);
		was_init_wait_time = getInt("was_init_wait_time", 30000);
		
		profile_origin_url_enabled = getBoolean("profile_origin_url_enabled", true);
		profile_concern_error_enabled = getBoolean("profile_concern_error_enabled", false);
		
		view_class_detail_enabled = getBoolean("view_class_detail_enabled", false);
		http_query_max_length = getInt("http_query_max_length", 256);
		active_http_query_enabled = getBoolean("active_http_query_enabled", true);
		sql_param_max = getInt("sql_param_max",128);
		sql_param_separator = getValue("sql_param_separator",",");
		
		// The helper appliers run after all core fields are set, because each receives this
		// instance.
		ConfApdex.apply(this);
		ConfDebug.apply(this);
		ConfDiskUsage.apply(this);
		ConfHook.apply(this);
		ConfLog.apply(this);
		ConfMethodStat.apply(this);
		ConfMTrace.apply(this);
		ConfPerfX.apply(this);
		ConfPool.apply(this);
		ConfStat.apply(this);
		ConfSysMon.apply(this);
		ConfThrottle.apply(this);
		ConfUser.apply(this);
		ConfWatchLog.apply(this);
		ConfWeaving.apply(this);
		
		// Setting this last releases callers waiting in `waitForInit` only once the whole
		// configuration is in place.
		CONFIG_INITED = true;
	}

	/**
	 * Parses "url:code" pairs separated by commas into a map from status code to URL hashes. For
	 * example, "/login:404,/ping:404,/x:500" gives 404 -> {hash(/login), hash(/ping)} and 500 ->
	 * {hash(/x)}.
	 */
	private IntKeyLinkedMap<IntSet> load_status_ignore_set(String key, IntKeyLinkedMap<IntSet> org) {
		String val = getValue(key);
		// A missing or empty key keeps the existing map instead of replacing it with an empty one.
		if (val == null || val.length() == 0)
			return org;
		try {
			// Overriding `create` lets `intern` build an empty `IntSet` the first time a status
			// code is seen.
			IntKeyLinkedMap<IntSet> set = new IntKeyLinkedMap<IntSet>() {
				protected IntSet create(int key) {
					return new IntSet();
				}
			};
			// Each comma entry is split once on ':'; entries without exactly two parts are
			// skipped.
			String[] urlStatList = StringUtil.tokenizer(val, ",");
			String url;
			int code;
			for (String line : urlStatList) {
				String[] ss = StringUtil.divKeyValue(line, ":");
				if (ss.length == 2) {
					url = ss[0];
					code = CastUtil.cint(ss[1]);
					// Codes that are zero, negative or unparsable, and empty URLs, are skipped.
					if (code > 0 && url.length() > 0)
						set.intern(code).put(HashUtil.hash(url));
				}
			}
			return set;
		} catch (Throwable t) {
			// Any failure while parsing throws away the partial result and returns the previous
			// map.
			return org;
		}
	}

	/**
	 * Returns the text before the last `delim`. It returns null when the delimiter is missing or
	 * at index 0, and null input is passed through as null.
	 */
	private String cutOut(String val, String delim) {
		if (val == null)
			return val;
		try {
			int x = val.lastIndexOf(delim);
			// For example, "-abc" and "abc" both give null, while "a-b-c" gives "a-b".
			if (x <= 0)
				return null;
			return val.substring(0, x);
		} catch (Throwable t) {
			return val;
		}
	}

	/**
	 * Spins in 5 ms sleeps until `apply` has finished at least once. It returns at once
	 * afterwards, and interrupts are ignored.
	 */
	public void waitForInit() {
		while (CONFIG_INITED == false) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Splits the value, or `defaultValue` when the key is absent, on any character in `deli`.
	 * Entries are trimmed, blanks dropped, and insertion order kept. A parsing failure returns
	 * whatever was collected so far.
	 */
	public StringLinkedSet getStringSet(String key, String defaultValue, String deli) {
		StringLinkedSet set = new StringLinkedSet();
		try {
			String[] vv = StringUtil.tokenizer(getValue(key, defaultValue), deli);
			if (vv != null) {
				for (String x : vv) {
					x = StringUtil.trimToEmpty(x);
					if (x.length() > 0)
						set.put(x);
				}
			}
		} catch (Throwable t) {
		}
		return set;
	}

	/**
	 * The same splitting as `getStringSet`, but applied to a string the caller already has rather
	 * than to a key.
	 */
	public StringLinkedSet toStringSet(String value, String deli) {
		StringLinkedSet set = new StringLinkedSet();
		try {
			String[] vv = StringUtil.tokenizer(value, deli);
			if (vv != null) {
				for (String x : vv) {
					x = StringUtil.trimToEmpty(x);
					if (x.length() > 0)
						set.put(x);
				}
			}
		} catch (Throwable t) {
		}
		return set;
	}

	/**
	 * Builds one matcher per trimmed, non-blank entry, in order.
	 */
	public StrMatch[] getStrMatchArray(String key, String defaultValue, String deli) {
		String v = getValue(key, defaultValue);
		// An empty or missing value yields an empty array rather than null, so callers can loop
		// over it directly.
		if (v == null || v.length() == 0)
			return new StrMatch[0];
		LinkedSet<StrMatch> set = new LinkedSet<StrMatch>();
		try {
			String[] vv = StringUtil.tokenizer(v, deli);
			if (vv != null) {
				for (String x : vv) {
					x = StringUtil.trimToEmpty(x);
					if (x.length() > 0)
						set.put(new StrMatch(x));
				}
			}
		} catch (Throwable t) {
		}
		// The array is sized from the set, so it holds exactly the collected matchers.
		return set.getArray(new StrMatch[set.size()]);
	}

	/**
	 * Builds the new set in a local variable and swaps it in afterwards, so `isStaticContents`
	 * never sees a half-built set.
	 */
	private void setStaticContents() {
		Set<String> tmp = new HashSet();
		// Splits on ',' alone and trims each part, so "js, htm,,css" gives {js, htm, css}.
		String[] s = StringUtil.split(web_static_content_extensions, ',');
		for (int i = 0; s != null && i < s.length; i++) {
			String ss = s[i].trim();
			if (ss.length() > 0) {
				tmp.add(ss);
			}
		}
		static_contents = tmp;
	}

	/**
	 * Unlike `getStringHashSet`, this always splits on commas and keeps an entry even when its
	 * hash is 0.
	 */
	private IntSet toHashSet(String key, String def) {
		IntSet set = new IntSet();
		String[] vv = StringUtil.tokenizer(getValue(key, def), ",");
		if (vv != null) {
			for (String x : vv) {
				try {
					x = StringUtil.trimToEmpty(x);
					if (x.length() > 0) {
						set.put(HashUtil.hash(x));
					}
				} catch (Exception e) {
				}
			}
		}
		return set;
	}

	/**
	 * An exact, case-sensitive lookup of the extension string, so "JS" does not match "js".
	 */
	public boolean isStaticContents(String content) {
		return static_contents.contains(content);
	}

	/**
	 * Trims the stored value; a missing key gives whatever `StringUtil.trim` returns for null.
	 */
	public String getValue(String key) {
		return StringUtil.trim(property.getProperty(key));
	}

	/**
	 * The default also passes through the trim, so `def` comes back trimmed too.
	 */
	public String getValue(String key, String def) {
		return StringUtil.trim(property.getProperty(key, def));
	}

	/**
	 * Returns the first character of the trimmed value, or `def` when the key is missing or the
	 * value is empty.
	 */
	public char getChar(String key, char def) {
		String s = StringUtil.trim(property.getProperty(key));
		return (s == null || s.length() == 0) ? def : s.charAt(0);
	}

	/**
	 * Returns `def` both for a missing key and for text that is not an integer, such as "10s" or
	 * "5.0".
	 */
	public int getInt(String key, int def) {
		try {
			String v = getValue(key);
			if (v == null)
				return def;
			return Integer.parseInt(v);
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * Every result, default included, is raised to at least `min`. For example, "5" with min 10
	 * gives 10, and "abc" with def 3 and min 10 also gives 10.
	 */
	public int getInt(String key, int def, int min) {
		try {
			String v = getValue(key);
			if (v != null)
				return Math.max(Integer.parseInt(v), min);
		} catch (Exception e) {
		}
		return Math.max(def, min);
	}

	/**
	 * Parses each entry as an int and skips the ones that fail, so one bad item never discards the
	 * rest.
	 */
	public IntSet getIntSet(String key, String defaultValue, String deli) {
		IntSet set = new IntSet();
		String[] vv = StringUtil.tokenizer(getValue(key, defaultValue), deli);
		if (vv != null) {
			for (String x : vv) {
				try {
					set.put(Integer.parseInt(StringUtil.trimToEmpty(x)));
				} catch (Exception e) {
				}
			}
		}
		return set;
	}

	/**
	 * Entries are trimmed before hashing, and any hash of 0 is left out of the set.
	 */
	public IntSet getStringHashSet(String key, String defaultValue, String deli) {
		IntSet set = new IntSet();
		String[] vv = StringUtil.tokenizer(getValue(key, defaultValue), deli);
		if (vv != null) {
			int hash;
			for (String x : vv) {
				try {
					hash = HashUtil.hash(StringUtil.trimToEmpty(x));
					if (hash != 0)
						set.put(hash);
				} catch (Exception e) {
				}
			}
		}
		return set;
	}

	/**
	 * Differs from `getStringHashSet` in two ways: it uses `String.hashCode` on entries exactly as
	 * split, without trimming, and any failure leaves the set with only the entries added so far.
	 */
	private IntSet getStringHashCodeSet(String key, String defaultValue, String deli) {
		IntSet set = new IntSet();
		try {
			String[] vv = StringUtil.tokenizer(getValue(key, defaultValue), deli);
			int len = vv == null ? 0 : vv.length;
			for (int i = 0; i < len; i++) {
				set.put(vv[i].hashCode());
			}
		} catch (Exception e) {
		}
		return set;
	}

	/**
	 * Returns `def` for a missing key or for text that `Float.parseFloat` rejects.
	 */
	public float getFloat(String key, float def) {
		try {
			String v = getValue(key);
			if (v == null)
				return def;
			return Float.parseFloat(v);
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * Returns `def` for a missing key or for text that `Long.parseLong` rejects.
	 */
	public long getLong(String key, long def) {
		try {
			String v = getValue(key);
			if (v == null)
				return def;
			return Long.parseLong(v);
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * Any present value other than "true", in any letter case, yields false rather than `def`. For
	 * example, "yes" and "1" both give false.
	 */
	public boolean getBoolean(String key, boolean def) {
		try {
			String v = getValue(key);
			if (v == null)
				return def;
			return Boolean.parseBoolean(v);
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * Returns the whole settings file as text, or null if it cannot be read.
	 */
	public String loadText() {
		File file = getPropertyFile();
		InputStream fin = null;
		try {
			fin = new FileInputStream(file);
			byte[] buff = FileUtil.readAll(fin);
			// Decodes with the platform default charset, the same one `saveText` uses to encode.
			return new String(buff);
		} catch (Exception e) {
			return null;
		} finally {
			FileUtil.close(fin);
		}
	}

	/**
	 * Overwrites the settings file and returns false on any error, including null text. The new
	 * contents take effect at the next `reload` that sees the timestamp change.
	 */
	public boolean saveText(String text) {
		File file = getPropertyFile();
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// Encodes with the platform default charset, matching how `loadText` decodes.
			out.write(text.getBytes());
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			FileUtil.close(out);
		}
	}

	/**
	 * Field names left out of `getKeyValueInfo`; the raw `property` object is not a setting in its
	 * own right.
	 */
	private static HashSet<String> ignoreSet = new HashSet<String>();
	static {
		ignoreSet.add("property");
	}

	/**
	 * Returns a map of three parallel lists, `key`, `value` and `default`, so the same index in
	 * each list describes one setting.
	 */
	public MapValue getKeyValueInfo() {
		// A fresh instance that has never been applied holds only the declared defaults; that
		// makes it the baseline for each setting.
		StringKeyLinkedMap<Object> defMap = ConfigValueUtil.getConfigDefault(new Configure());
		StringKeyLinkedMap<Object> curMap = ConfigValueUtil.getConfigDefault(this);

		MapValue m = new MapValue();
		ListValue nameList = m.newList("key");
		ListValue valueList = m.newList("value");
		ListValue defList = m.newList("default");

		// Keys are taken in the order of the default map, so every setting appears even if this
		// instance's values differ.
		StringEnumer enu = defMap.keys();
		while (enu.hasMoreElements()) {
			String key = enu.nextString();
			// Skipping a key here keeps all three lists the same length, since none of them gets
			// an entry for it.
			if (ignoreSet.contains(key))
				continue;

			nameList.add(key);
			valueList.add(ConfigValueUtil.toValue(curMap.get(key)));
			defList.add(ConfigValueUtil.toValue(defMap.get(key)));
		}
		return m;
	}

	// 서버 호스트 순환 선택용 인덱스
	private int inx = (int) (System.currentTimeMillis() % 2);

	/**
	 * Rotates through the configured hosts by moving a shared index before each read; the index
	 * starts at 0 or 1 depending on the clock. For example, with two hosts and a start of 0, calls
	 * return hosts[1], then hosts[0], and so on.
	 */
	public String getValvadexServerHost() {
		String[] hosts = valvadex_server_host;
		if (hosts == null || hosts.length == 0)
			return "127.0.0.1";
		try {
			// The modulo keeps the index in range even after the host list shrinks on a reload.
			inx = (inx + 1) % hosts.length;
			return hosts[inx];
		} catch (Exception e) {
			return hosts[0];
		}
	}

	/**
	 * Reads only `valvadex.home` with "." as the default; unlike `getPropertyFile`, it does not
	 * consult `bsm.home`.
	 */
	public static String getHomeDir() {
		return System.getProperty("valvadex.home", ".");
	}
}
