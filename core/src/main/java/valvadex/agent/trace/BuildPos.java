package valvadex.agent.trace;

import valvadex.agent.Configure;
import valvadex.agent.util.StackDumpUtil;
import valvadex.lang.step.HttpcStepX;
import valvadex.lang.step.MethodStepX;
import valvadex.lang.step.SqlStepX;
import valvadex.lang.step.Step;
import valvadex.util.StrMatch;

/**
 * Records where a method, HTTP call or SQL was called from: when its name matches one of the
 * profile_position_{method,httpc,sql} patterns, the step gets the calling stack, at most
 * profile_position_depth frames. The patterns are rebuilt when their configuration changes.
 */
public class BuildPos {
	private static Configure conf = Configure.getInstance();

	private static int methodHash, httpcHash, sqlHash;
	private static StrMatch[] method = new StrMatch[0], httpc = new StrMatch[0], sql = new StrMatch[0];

	private static StrMatch[] build(String[] patterns) {
		StrMatch[] m = new StrMatch[patterns.length];
		for (int i = 0; i < m.length; i++)
			m[i] = new StrMatch(patterns[i]);
		return m;
	}

	public static void profileMethodPos(MethodStepX step, String classMethod) {
		if (methodHash != conf._profile_position_method_hash) {
			method = build(conf.profile_position_method);
			methodHash = conf._profile_position_method_hash;
		}
		pos(step, method, classMethod);
	}

	public static void profileHttpcPos(HttpcStepX step, String url) {
		if (httpcHash != conf._profile_position_httpc_hash) {
			httpc = build(conf.profile_position_httpc);
			httpcHash = conf._profile_position_httpc_hash;
		}
		pos(step, httpc, url);
	}

	public static void profileSqlPos(SqlStepX step, String text) {
		if (sqlHash != conf._profile_position_sql_hash) {
			sql = build(conf.profile_position_sql);
			sqlHash = conf._profile_position_sql_hash;
		}
		pos(step, sql, text);
	}

	private static void pos(Step step, StrMatch[] m, String name) {
		if (name == null || conf.profile_position_depth <= 0)
			return;
		for (int i = 0; i < m.length; i++) {
			if (m[i].include(name)) {
				step.stack = StackDumpUtil.stack(new Throwable().getStackTrace(), conf.profile_position_depth);
				return;
			}
		}
	}
}
