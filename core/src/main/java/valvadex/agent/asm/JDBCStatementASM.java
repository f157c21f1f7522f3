/*
 * Decides which JDBC classes get SQL tracing and holds ExecuteMV, which the prepared statement
 * hooks reuse. transform wraps each concrete execute* method whose first parameter is a String.
 * ExecuteMV calls TraceSQL.start at entry with the statement and either the SQL or the parameter
 * holder. At exit it picks the TraceSQL end call by the return sort, so the result passes through
 * TraceSQL. TRACESQL is fixed when the class is initialised, to the async class when Play 2
 * support is on.
 */
package valvadex.agent.asm;

import java.util.HashSet;
import java.util.Set;

import valvadex.agent.ClassDesc;
import valvadex.agent.Configure;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;

/**
 * Traces the SQL of execute* calls that take the SQL text, in the classes that directly implement
 * java.sql.Statement (hook_jdbc_stmt_default_enabled) and in hook_jdbc_stmt_classes.
 */
public class JDBCStatementASM extends IASM implements Opcodes {
	/**
	 * The other JDBC hooks use this same constant, so all of them call the same variant.
	 */
	static final String TRACESQL = Configure.PLAY2_ENABLED ? "valvadex/agent/trace/sql/TraceSQLAsync"
			: "valvadex/agent/trace/sql/TraceSQL";

	private Set<String> target = new HashSet<String>();

	public JDBCStatementASM() {
		target.addAll(HookingSet.getClassAndKey(ConfHook.hook_jdbc_stmt_classes).keySet());
	}

	/**
	 * True when the class is listed, or directly implements the interface and the default flag is
	 * on.
	 */
	static boolean isTarget(Set<String> target, boolean byDefault, String inf, String className, ClassDesc classDesc) {
		// A listed class matches whatever interfaces it has.
		if (target.contains(className))
			return true;
		// Only the interfaces the class itself declares are checked, not inherited ones. A
		// subclass of a driver statement is therefore selected only if it is listed or declares
		// the interface again.
		if (byDefault && classDesc.interfaces != null) {
			for (int i = 0; i < classDesc.interfaces.length; i++) {
				if (inf.equals(classDesc.interfaces[i]))
					return true;
			}
		}
		return false;
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (ConfHook.hook_dbsql_enabled == false
				|| !isTarget(target, ConfHook.hook_jdbc_stmt_default_enabled, "java/sql/Statement", className, classDesc))
			return cv;
		return new ClassVisitor(API, cv) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String desc, String signature,
					String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
				if (mv != null && name.startsWith("execute") && desc.startsWith("(Ljava/lang/String;")
						&& (access & (ACC_ABSTRACT | ACC_NATIVE | ACC_STATIC)) == 0)
					return new ExecuteMV(access, desc, mv, null);
				return mv;
			}
		};
	}

	/**
	 * Opens the SQL step with the SQL argument, or with the statement's parameter field when
	 * owner names it, and closes it by the return type.
	 */
	static class ExecuteMV extends AroundMV {
		private String owner;

		ExecuteMV(int access, String desc, MethodVisitor mv, String owner) {
			super(access, desc, mv);
			this.owner = owner;
		}

		@Override
		protected void enter() {
			mv.visitVarInsn(ALOAD, 0);
			// owner is null for plain statements and for prepared statements being redefined. The
			// SQL is then slot 1 when the first parameter is a String, and null otherwise.
			if (owner == null) {
				if (desc.startsWith("(Ljava/lang/String;"))
					mv.visitVarInsn(ALOAD, 1);
				else
					mv.visitInsn(ACONST_NULL);
				mv.visitMethodInsn(INVOKESTATIC, TRACESQL, "start", "(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/Object;",
						false);
			} else {
				// The holder is read from this and passed as it is, which may be null.
				mv.visitVarInsn(ALOAD, 0);
				mv.visitFieldInsn(GETFIELD, owner, JDBCPreparedStatementASM.PARAM, JDBCPreparedStatementASM.PARAM_DESC);
				mv.visitMethodInsn(INVOKESTATIC, TRACESQL, "start",
						"(Ljava/lang/Object;" + JDBCPreparedStatementASM.PARAM_DESC + ")Ljava/lang/Object;", false);
			}
		}

		@Override
		protected void exit(int opcode) {
			String d = returnType.getDescriptor();
			// The method's return value, if any, lies below stat on the stack. Each end call
			// therefore receives (result, stat) and returns the value the method then returns.
			mv.visitVarInsn(ALOAD, stat);
			switch (returnType.getSort()) {
			case Type.BOOLEAN:
				mv.visitMethodInsn(INVOKESTATIC, TRACESQL, "execute", "(ZLjava/lang/Object;)Z", false);
				return;
			case Type.INT:
				mv.visitMethodInsn(INVOKESTATIC, TRACESQL, "executeUpdate", "(ILjava/lang/Object;)I", false);
				return;
			case Type.LONG:
				mv.visitMethodInsn(INVOKESTATIC, TRACESQL, "executeLargeUpdate", "(JLjava/lang/Object;)J", false);
				return;
			case Type.OBJECT:
				mv.visitMethodInsn(INVOKESTATIC, TRACESQL, "executeQuery",
						"(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", false);
				mv.visitTypeInsn(CHECKCAST, returnType.getInternalName());
				return;
			}
			// An int[] result, such as executeBatch's, is of ARRAY sort, so it is handled after
			// the switch.
			if ("[I".equals(d)) {
				mv.visitMethodInsn(INVOKESTATIC, TRACESQL, "executeBatch", "([ILjava/lang/Object;)[I", false);
				return;
			}
			// Any other return, such as void or long[], ends the step with a null Throwable and
			// leaves the return value on the stack untouched.
			mv.visitInsn(ACONST_NULL);
			mv.visitMethodInsn(INVOKESTATIC, TRACESQL, "end", "(Ljava/lang/Object;Ljava/lang/Throwable;)V", false);
		}

		@Override
		protected void error() {
			// This is the same end call as a void exit, but with the caught Throwable instead of
			// null.
			loadStatAndError();
			mv.visitMethodInsn(INVOKESTATIC, TRACESQL, "end", "(Ljava/lang/Object;Ljava/lang/Throwable;)V", false);
		}
	}
}
