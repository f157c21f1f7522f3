package valvadex.agent.asm;

import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;

/**
 * The prepared statement hooks, for the classes that directly implement
 * java.sql.CallableStatement (hook_jdbc_cstmt_default_enabled) and for hook_jdbc_cstmt_classes.
 */
public class JDBCCallableStatementASM extends JDBCPreparedStatementASM {
	public JDBCCallableStatementASM() {
		target.clear();
		target.addAll(HookingSet.getClassAndKey(ConfHook.hook_jdbc_cstmt_classes).keySet());
		inf = "java/sql/CallableStatement";
	}

	@Override
	protected boolean isDefault() {
		return ConfHook.hook_jdbc_cstmt_default_enabled;
	}
}
