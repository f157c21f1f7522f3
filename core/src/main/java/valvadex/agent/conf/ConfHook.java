/*
 * Holds the agent's hook settings as static fields that apply(conf) overwrites from a Configure,
 * one key at a time, with no lock. apply also derives the state the lookups use: a split array of
 * method-name prefixes and a set of slash-form class names. It then folds the pattern strings into
 * hook_signature, which getHookSignature exposes. The BSM override, hook_ignore_classes, the
 * thread and pool keys and the dump directory are handled after the signature, so none of them
 * change it. Until apply first runs, isIgnoreMethodPrefix and isIgnoreMethodClass see no prefixes
 * and an empty class set, whatever the field defaults say.
 */
package valvadex.agent.conf;

import java.io.File;

import valvadex.agent.Configure;
import valvadex.util.StringLinkedSet;
import valvadex.util.StringSet;
import valvadex.util.StringUtil;

/**
 * Reads hook settings on each apply. The string patterns also feed a signature that changes
 * whenever they change.
 */
public class ConfHook {

	/**
	 * Read from the hook_reset key with default 0. In this file it is used only as the starting
	 * value of hook_signature.
	 */
	public static int hook_reset = 0;

	//_enable_ 변수는 hook_ 변수를 처리하는 기능 여부
	public static boolean _enable_asm_http = true;
	/**
	 * These defaults of true hold only until apply runs. From then on, each _enable_ flag is false
	 * whenever conf.enabled is false, even if its own key is true.
	 */
	public static boolean _enable_asm_nonhttp = true;
	public static boolean _enable_asm_jdbc = true;
	public static boolean _enable_asm_method = true;
	public static boolean _enable_asm_etc = true;
	public static boolean _enable_asm_async = true;
	public static boolean _enable_asm_httpc = true;
	public static boolean _enable_emb_httpc = true;
	public static boolean _enable_emb_tools = true;

	//**************** Hook Signature
	private static int hook_signature = 0;

	//method_hook

	public static String hook_method_supers = "";
	public static String hook_method_interfaces = "";
	public static String hook_method_patterns = "";
	/**
	 * Only the whitespace-stripped raw text is kept here, and lookups use the split array instead.
	 * That array is null before apply, so this default "get,set" ignores nothing until apply has
	 * split it.
	 */
	public static String hook_method_ignore_prefixes = "get,set";
	public static String hook_method_ignore_classes = "";
	/**
	 * Public and slash-form, like the private set below. apply builds it outside the signature, so
	 * editing this key alone leaves getHookSignature unchanged.
	 */
	public static StringSet hook_ignore_classes = new StringSet();
	/**
	 * Read by isIgnoreMethodClass. apply replaces it with a new set rather than editing it, so a
	 * caller holding the old reference keeps the old contents.
	 */
	private static StringSet _hook_method_ignore_classes = new StringSet();

	public static boolean hook_method_access_public_enabled = true;
	/**
	 * Private methods are off by default for method hooks, while the matching service flag
	 * defaults to true.
	 */
	public static boolean hook_method_access_private_enabled = false;
	public static boolean hook_method_access_protected_enabled = true;
	public static boolean hook_method_access_none_enabled = true;

	public static String hook_method_error_supers = "";
	public static String hook_method_error_interfaces = "";
	public static String hook_method_error_patterns = "";

	// service_hook

	public static String hook_service_patterns = "";

	public static String hook_service_supers = "";
	public static String hook_service_interfaces = "";

	public static String hook_mlog_supers = "";
	public static String hook_mlog_interfaces = "";
	public static String hook_mlog_patterns = "";

	public static String hook_custom_open_patterns = "";
	public static String hook_custom_close_patterns = "";

	public static boolean hook_service_access_public_enabled = true;
	public static boolean hook_service_access_private_enabled = true;
	public static boolean hook_service_access_protected_enabled = true;
	public static boolean hook_service_access_none_enabled = true;

	/**
	 * The spelling matches the config key, so renaming the field alone would not change which key
	 * is read. Each apply replaces the set with a new one from getStringSet.
	 */
	public static StringLinkedSet hook_serivce_ignore_methods = new StringLinkedSet();

	// http
	public static boolean hook_http_default_enabled = true;
	public static String hook_http_filters = "";

	public static String hook_httpservlet_classes = "";
	// httpc
	public static String hook_httpc_patterns = "";
	public static String hook_httpc_supers = "";
	public static String hook_httpc_interfaces = "";
	/**
	 * Defaults to false both here and in apply, unlike most hook flags in this file.
	 */
	public static boolean hook_httpc_sap3_enabled = false;

	// JDBC
	public static boolean hook_connection_open_default_enabled = true;
	public static boolean hook_jdbc_default_enabled = true;
	/**
	 * Before apply these four flags hold their own defaults. After apply, a statement flag whose
	 * key is absent takes the value of hook_jdbc_default_enabled, so setting that one key to false
	 * turns off all four.
	 */
	public static boolean hook_jdbc_stmt_default_enabled = true;
	public static boolean hook_jdbc_pstmt_default_enabled = true;
	public static boolean hook_jdbc_cstmt_default_enabled = true;
	public static boolean hook_jdbc_rs_default_enabled = true;
	public static String hook_connection_open_patterns = "";

	public static String hook_jdbc_cstmt_classes = "";
	public static String hook_jdbc_pstmt_classes = "";
	public static String hook_jdbc_stmt_classes = "";
	public static String hook_jdbc_rs_classes = "";
	// jsp, helper
	public static String hook_jsp_patterns = "";
	public static String hook_trace_helper_patterns = "";
	public static String hook_trace_helper_end_patterns = "";
	public static String hook_trace_helper_start_patterns = "";
	public static String hook_args_patterns = "";
	public static String hook_return_patterns = "";
	public static String hook_constructor_patterns = "";

	// Exception Handler
	public static String hook_exception_handler = "";
	public static StringLinkedSet hook_exception_classes = new StringLinkedSet();

	//// hook flag

	public static boolean hook_http_enabled = true;
	public static boolean hook_serivce_enabled = true;
	public static boolean hook_dbsql_enabled = true;
	public static boolean hook_dbopen_enabled = true;
	/**
	 * This is the only flag in its group without an underscore fallback key, and it defaults to
	 * false.
	 */
	public static boolean hook_drivermanager_enabled = false;
	public static boolean hook_methods_enabled = true;
	public static boolean hook_socket_enabled = true;
	public static boolean hook_file_enabled = true;

	/**
	 * Both fields are set together in apply. The paired length lets isIgnoreMethodPrefix loop
	 * without checking the array for null, since a length of 0 skips the loop.
	 */
	private static String[] _hook_method_ignore_prefix = null;
	private static int _hook_method_ignore_prefix_len = 0;

	/**
	 * Can be called repeatedly to reload the settings. Each call rereads every key and overwrites
	 * the fields, so a key removed from the config falls back to its default. Readers on other
	 * threads may see a mix of old and new values while it runs.
	 */
	public static void apply(Configure conf) {
		hook_reset = conf.getInt("hook_reset", 0);

		// enable
		_enable_asm_http = conf.enabled && conf.getBoolean("_enable_asm_http", true);
		_enable_asm_nonhttp = conf.enabled && conf.getBoolean("_enable_asm_nonhttp", true);
		_enable_asm_jdbc = conf.enabled && conf.getBoolean("_enable_asm_jdbc", true);
		_enable_asm_method = conf.enabled && conf.getBoolean("_enable_asm_method", true);
		_enable_asm_httpc = conf.enabled && conf.getBoolean("_enable_asm_httpc", true);
		_enable_asm_etc = conf.enabled && conf.getBoolean("_enable_asm_etc", true);
		_enable_asm_async = conf.enabled && conf.getBoolean("_enable_asm_async", true);
		_enable_emb_httpc = conf.enabled && conf.getBoolean("_enable_emb_httpc", true);
		_enable_emb_tools = conf.enabled && conf.getBoolean("_enable_emb_tools", true);

		// http
		hook_http_default_enabled = conf.getBoolean("hook_http_default_enabled", true);
		hook_connection_open_patterns = conf.getValue("hook_connection_open_patterns", "");
		// Method
		hook_method_supers = conf.getValue("hook_method_supers", "");
		hook_method_interfaces = conf.getValue("hook_method_interfaces", "");
		hook_method_patterns = conf.getValue("hook_method_patterns", "");
		hook_method_access_public_enabled = conf.getBoolean("hook_method_access_public_enabled", true);
		hook_method_access_protected_enabled = conf.getBoolean("hook_method_access_protected_enabled", true);
		hook_method_access_private_enabled = conf.getBoolean("hook_method_access_private_enabled", false);
		hook_method_access_none_enabled = conf.getBoolean("hook_method_access_none_enabled", true);

		// Whitespace is stripped before splitting, so "get, set" yields the prefixes "get" and
		// "set".
		hook_method_ignore_prefixes = StringUtil
				.removeWhitespace(conf.getValue("hook_method_ignore_prefixes", "get,set"));
		_hook_method_ignore_prefix = StringUtil.split(hook_method_ignore_prefixes, ",");
		// The length is cached for isIgnoreMethodPrefix, and a null split counts as zero prefixes.
		_hook_method_ignore_prefix_len = _hook_method_ignore_prefix == null ? 0 : _hook_method_ignore_prefix.length;

		// Stripping whitespace first lets "com.a.B, com.c.D" tokenize into two entries without
		// spaces around them.
		hook_method_ignore_classes = StringUtil
				.trimEmpty(StringUtil.removeWhitespace(conf.getValue("hook_method_ignore_classes", "")));

		// Dots become slashes, so "com.a.B" is stored as "com/a/B" and must be looked up in that
		// form.
		_hook_method_ignore_classes = new StringSet(StringUtil.tokenizer(hook_method_ignore_classes.replace('.', '/'),
				","));

		hook_method_error_supers = conf.getValue("hook_method_error_supers", "");
		hook_method_error_interfaces = conf.getValue("hook_method_error_interfaces", "");
		hook_method_error_patterns = conf.getValue("hook_method_error_patterns", "");
		// Service

		hook_service_patterns = conf.getValue("hook_service_patterns", "");

		hook_service_supers = conf.getValue("hook_service_supers", "");
		hook_service_interfaces = conf.getValue("hook_service_interfaces", "");

		hook_service_access_public_enabled = conf.getBoolean("hook_service_access_public_enabled", true);
		hook_service_access_protected_enabled = conf.getBoolean("hook_service_access_protected_enabled", true);
		hook_service_access_private_enabled = conf.getBoolean("hook_service_access_private_enabled", true);
		hook_service_access_none_enabled = conf.getBoolean("hook_service_access_none_enabled", true);

		// getStringSet splits the value on commas into a new set, and the empty default yields the
		// set for "".
		hook_serivce_ignore_methods = conf.getStringSet("hook_serivce_ignore_methods", "", ",");

		// MLog
		hook_mlog_patterns = conf.getValue("hook_mlog_patterns", "");
		hook_mlog_supers = conf.getValue("hook_mlog_supers", "");
		hook_mlog_interfaces = conf.getValue("hook_mlog_interfaces", "");

		// Custom
		hook_custom_open_patterns = conf.getValue("hook_custom_open_patterns", "");
		hook_custom_close_patterns = conf.getValue("hook_custom_close_patterns", "");

		// http
		hook_http_filters = conf.getValue("hook_http_filters", "");

		hook_httpservlet_classes = conf.getValue("hook_httpservlet_classes", "");
		// httpc
		hook_httpc_patterns = conf.getValue("hook_httpc_patterns", "");
		hook_httpc_supers = conf.getValue("hook_httpc_supers", "");
		hook_httpc_interfaces = conf.getValue("hook_httpc_interfaces", "");
		hook_httpc_sap3_enabled = conf.getBoolean("hook_httpc_sap3_enabled", false);

		// JDBC
		hook_connection_open_default_enabled = conf.getBoolean("hook_connection_open_default_enabled", true);
		hook_jdbc_default_enabled = conf.getBoolean("hook_jdbc_default_enabled", true);
		// These four default to hook_jdbc_default_enabled, so they must be read after it.
		hook_jdbc_stmt_default_enabled = conf.getBoolean("hook_jdbc_stmt_default_enabled", hook_jdbc_default_enabled);
		hook_jdbc_pstmt_default_enabled = conf
				.getBoolean("hook_jdbc_pstmt_default_enabled", hook_jdbc_default_enabled);
		hook_jdbc_cstmt_default_enabled = conf
				.getBoolean("hook_jdbc_cstmt_default_enabled", hook_jdbc_default_enabled);
		hook_jdbc_rs_default_enabled = conf.getBoolean("hook_jdbc_rs_default_enabled", hook_jdbc_default_enabled);

		hook_jdbc_cstmt_classes = conf.getValue("hook_jdbc_cstmt_classes", "");
		hook_jdbc_pstmt_classes = conf.getValue("hook_jdbc_pstmt_classes", "");
		hook_jdbc_stmt_classes = conf.getValue("hook_jdbc_stmt_classes", "");
		hook_jdbc_rs_classes = conf.getValue("hook_jdbc_rs_classes", "");

		// JSP
		hook_jsp_patterns = conf.getValue("hook_jsp_patterns", "");
		// Helper
		hook_trace_helper_patterns = conf.getValue("hook_trace_helper_patterns", "");
		hook_trace_helper_start_patterns = conf.getValue("hook_trace_helper_start_patterns", "");
		hook_trace_helper_end_patterns = conf.getValue("hook_trace_helper_end_patterns", "");
		hook_args_patterns = conf.getValue("hook_args_patterns", "");
		hook_return_patterns = conf.getValue("hook_return_patterns", "");
		hook_constructor_patterns = conf.getValue("hook_constructor_patterns", "");

		hook_exception_handler = conf.getValue("hook_exception_handler", "");
		hook_exception_classes = conf.getStringSet("hook_exception_classes", "", ",");

		// The new key wins and the underscore key is only the fallback. The http flag is read from
		// "hook_httpservice_enabled", not from its own field name.
		hook_http_enabled = conf.getBoolean("hook_httpservice_enabled", conf.getBoolean("_hook_http_enabled", true));
		// The field and both keys use the "serivce" spelling, so a key spelled "service" is not
		// read.
		hook_serivce_enabled = conf.getBoolean("hook_serivce_enabled", conf.getBoolean("_hook_serivce_enabled", true));
		hook_dbsql_enabled = conf.getBoolean("hook_dbsql_enabled", conf.getBoolean("_hook_dbsql_enabled", true));
		hook_dbopen_enabled = conf.getBoolean("hook_dbopen_enabled", conf.getBoolean("_hook_dbopen_enabled", true));
		// No underscore fallback here: only hook_drivermanager_enabled is read, with false as the
		// default.
		hook_drivermanager_enabled = conf.getBoolean("hook_drivermanager_enabled", false);
		hook_methods_enabled = conf.getBoolean("hook_methods_enabled", conf.getBoolean("_hook_methods_enabled", true));
		hook_socket_enabled = conf.getBoolean("hook_socket_enabled", conf.getBoolean("_hook_socket_enabled", true));
		hook_file_enabled = conf.getBoolean("hook_file_enabled", conf.getBoolean("_hook_file_enabled", true));

		// Runs only after every pattern it hashes has been read. The _enable_ flags are not part
		// of the signature.
		updateHookSignature();

		// BSM mode overrides whatever the config set for the async and tools flags.
		if (Configure.MODE_BSM) {
			_enable_asm_async = false;
			_enable_emb_tools = false;
		}

		String str = conf.getValue("hook_ignore_classes", "");
		// The set is rebuilt only if the key has text or the set already holds entries. Clearing
		// the key therefore rebuilds the set from the empty string.
		if (str.length() > 0 || hook_ignore_classes.size() > 0) {
			// The same dot-to-slash rewrite as the method ignore set, so "com.a.B" must be looked
			// up as "com/a/B".
			hook_ignore_classes = new StringSet(StringUtil.tokenizer(str.replace('.', '/'), ","));
		}

		// This key and the ones after it are read once the signature has been computed, so
		// changing any of them never changes getHookSignature.
		trace_thread_start_enabled = conf.getBoolean("trace_thread_start_enabled", false);

		custom_pool_classes = conf.getValue("custom_pool_classes", "");

		hook_dump_enabled = conf.getBoolean("hook_dump_enabled", false);
		// The dump directory is created ahead of use, and failures are swallowed so the rest of
		// apply still runs.
		if (hook_dump_enabled) {
			try {
				// Calling getDumpBase here fixes the cached path at the home directory as it
				// stands during this first apply with dumping enabled.
				File f = ConfHook.getDumpBase();
				// mkdirs runs only when nothing exists at the path, so an existing directory, or
				// an existing file with that name, is left as it is.
				if (!f.exists()) {
					f.mkdirs();
				}
			} catch (Throwable t) {
			}
		}
		
		// Read last and not hashed into the signature. It defaults to false both here and at its
		// declaration.
		ojdbc6_enabled = 
		conf.getBoolean("ojdbc6_enabled", false);
	}
	
	public static String custom_pool_classes = "";


	/**
	 * Plain startsWith match, so "get" also ignores a method named "getaway". The name must be
	 * non-null whenever any prefix is configured.
	 */
	public static boolean isIgnoreMethodPrefix(String name) {
		// The loop stops at the first matching prefix. With prefixes {"get","set"}, "setName"
		// fails "get" and then matches "set", so the method returns true.
		for (int i = 0; i < _hook_method_ignore_prefix_len; i++) {
			if (name.startsWith(_hook_method_ignore_prefix[i]))
				return true;
		}
		return false;
	}

	/**
	 * Expects the slash-separated form, e.g. "com/a/B" rather than "com.a.B".
	 */
	public static boolean isIgnoreMethodClass(String classname) {
		// Exact key match only, with no package or prefix matching. The set is empty before the
		// first apply, so every class returns false until then.
		return _hook_method_ignore_classes.hasKey(classname);
	}

	/**
	 * Callers can compare this with an earlier value to see whether the hooked patterns changed.
	 */
	public static int getHookSignature() {
		return hook_signature;
	}

	private static void replace(String[] array, char c, char d) {
		for (int i = 0; i < array.length; i++) {
			array[i] = array[i].replace(c, d);
		}
	}

	/**
	 * Folds the hash codes in order, seeded with hook_reset, so changing hook_reset alone yields a
	 * new signature, and two fields holding the same string still count. Any exception stops the
	 * folding and keeps the partial value.
	 */
	private static void updateHookSignature() {
		try {
			// There are 32 folds after the seed. With hook_reset 0 and every string empty, each
			// hashCode is 0 and the signature stays 0. If only hook_service_patterns is "a"
			// (hashCode 97), the first fold gives 97, which is then multiplied by 31 in each of
			// the 31 later folds, and int overflow wraps silently.
			hook_signature = hook_reset;
			hook_signature = 31 * hook_signature + hook_service_patterns.hashCode();
			hook_signature = 31 * hook_signature + hook_httpservlet_classes.hashCode();
			hook_signature = 31 * hook_signature + hook_jdbc_pstmt_classes.hashCode();
			hook_signature = 31 * hook_signature + hook_jdbc_stmt_classes.hashCode();
			hook_signature = 31 * hook_signature + hook_jdbc_rs_classes.hashCode();
			hook_signature = 31 * hook_signature + hook_connection_open_patterns.hashCode();
			hook_signature = 31 * hook_signature + hook_method_patterns.hashCode();
			hook_signature = 31 * hook_signature + hook_jsp_patterns.hashCode();
			hook_signature = 31 * hook_signature + hook_httpc_patterns.hashCode();
			hook_signature = 31 * hook_signature + hook_trace_helper_start_patterns.hashCode();
			hook_signature = 31 * hook_signature + hook_trace_helper_end_patterns.hashCode();

			// Supers and interfaces are folded in a fixed order after the pattern strings, so
			// swapping the values of two such fields changes the result.
			hook_signature = 31 * hook_signature + hook_method_supers.hashCode();
			hook_signature = 31 * hook_signature + hook_method_interfaces.hashCode();
			hook_signature = 31 * hook_signature + hook_service_supers.hashCode();
			hook_signature = 31 * hook_signature + hook_service_interfaces.hashCode();

			hook_signature = 31 * hook_signature + hook_custom_open_patterns.hashCode();
			hook_signature = 31 * hook_signature + hook_custom_close_patterns.hashCode();

			hook_signature = 31 * hook_signature + hook_exception_handler.hashCode();

			hook_signature = 31 * hook_signature + hook_args_patterns.hashCode();
			hook_signature = 31 * hook_signature + hook_return_patterns.hashCode();
			hook_signature = 31 * hook_signature + hook_constructor_patterns.hashCode();
			hook_signature = 31 * hook_signature + hook_mlog_patterns.hashCode();
			hook_signature = 31 * hook_signature + hook_mlog_supers.hashCode();
			hook_signature = 31 * hook_signature + hook_mlog_interfaces.hashCode();
			hook_signature = 31 * hook_signature + hook_trace_helper_patterns.hashCode();
			hook_signature = 31 * hook_signature + hook_method_error_patterns.hashCode();
			hook_signature = 31 * hook_signature + hook_method_error_supers.hashCode();
			hook_signature = 31 * hook_signature + hook_method_error_interfaces.hashCode();
			hook_signature = 31 * hook_signature + hook_httpc_supers.hashCode();
			hook_signature = 31 * hook_signature + hook_httpc_interfaces.hashCode();
			hook_signature = 31 * hook_signature + hook_http_filters.hashCode();
			// Folded last, so a change here alters only the final multiply-and-add step. Any new
			// field must be added to this chain to affect change detection.
			hook_signature = 31 * hook_signature + hook_jdbc_cstmt_classes.hashCode();

		} catch (Throwable t) {
		}
	}

	public static boolean trace_thread_start_enabled = false;

	public static boolean hook_dump_enabled = false;
	private static File dumpbase = null;

	/**
	 * Cached on first call, so later changes to the home dir are not reflected.
	 */
	public static File getDumpBase() {
		// The null check is not synchronized, so two first calls at the same time may each build a
		// File. Both point at the same "classes" path under the home directory.
		if (dumpbase == null) {
			dumpbase = new File(Configure.getHomeDir(), "classes");
		}
		return dumpbase;
	}

	public static boolean ojdbc6_enabled = false;

}
