/*
 * Wraps the methods that open JDBC connections so that the time taken and the source of each
 * connection reach TraceSQL. The constructor fills target with the two getConnection signatures of
 * each known pool class, and patterns comes from configuration. transform looks up both sets by
 * class name and wraps, in an OpenMV, each concrete method that returns java.sql.Connection and
 * that either set names. OpenMV calls dbcOpenStart on entry, dbcOpenEnd on exit and dbcOpenError
 * from error(), and JDBCDriverManagerOpenASM reuses it. Nothing is woven while hook_dbopen_enabled
 * is off.
 */
package valvadex.agent.asm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * Times the getConnection calls of the known pool data sources
 * (hook_connection_open_default_enabled) and the methods of hook_connection_open_patterns that
 * return a java.sql.Connection; the connection TraceSQL hands back replaces the returned one.
 */
public class JDBCConnectionOpenASM extends IASM implements Opcodes {
	/**
	 * Every method declared to return java.sql.Connection has a descriptor that ends with this
	 * suffix, whatever its parameters.
	 */
	static final String CONNECTION = ")Ljava/sql/Connection;";

	/**
	 * Maps an internal class name to the method set to hook in that class; only the constructor
	 * fills it.
	 */
	private Map<String, HookingSet> target = new HashMap<String, HookingSet>();
	private List<HookingSet> patterns = HookingSet.getHookingMethodSet(ConfHook.hook_connection_open_patterns);

	public JDBCConnectionOpenASM() {
		if (ConfHook.hook_connection_open_default_enabled) {
			// The names are in internal form with slashes, because that is the form of the
			// className that transform looks them up by.
			String[] ds = { "org/apache/commons/dbcp/BasicDataSource", "org/apache/commons/dbcp2/BasicDataSource",
					"org/apache/tomcat/dbcp/dbcp/BasicDataSource", "org/apache/tomcat/dbcp/dbcp2/BasicDataSource",
					"org/apache/tomcat/jdbc/pool/DataSourceProxy", "com/zaxxer/hikari/HikariDataSource",
					"com/mchange/v2/c3p0/impl/AbstractPoolBackedDataSource" };
			for (int i = 0; i < ds.length; i++) {
				AsmUtil.add(target, ds[i], "getConnection()Ljava/sql/Connection;");
				AsmUtil.add(target, ds[i], "getConnection(Ljava/lang/String;Ljava/lang/String;)Ljava/sql/Connection;");
			}
		}
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (ConfHook.hook_dbopen_enabled == false)
			return cv;
		// mset is an exact lookup by class name, and pset is the first configured pattern that
		// matches the class; either one may be null.
		final HookingSet mset = target.get(className);
		final HookingSet pset = HookingSet.getMatch(patterns, className);
		if (mset == null && pset == null)
			return cv;
		return new ClassVisitor(API, cv) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String desc, String signature,
					String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
				// Only methods that have a body and declare a Connection return are candidates, so
				// the CHECKCAST that exit adds always matches the method's return type.
				if (mv == null || (access & (ACC_ABSTRACT | ACC_NATIVE)) != 0 || !desc.endsWith(CONNECTION))
					return mv;
				// A method named by both the fixed set and a pattern is still wrapped only once.
				if ((mset != null && mset.isA(name, desc)) || (pset != null && pset.isA(name, desc)))
					return new OpenMV(access, desc, mv);
				return mv;
			}
		};
	}

	/**
	 * Passes this, or the first argument of a static method, as the source of the connection.
	 */
	static class OpenMV extends AroundMV {
		OpenMV(int access, String desc, MethodVisitor mv) {
			super(access, desc, mv);
		}

		@Override
		protected void enter() {
			// A static method whose first parameter is an object passes that argument from slot 0
			// as the source; DriverManager's url is an example. Instance methods, and static
			// methods whose first parameter is a primitive or an array or that take none, go to
			// AsmUtil.loadThis instead.
			if (AsmUtil.isStatic(access) && desc.startsWith("(L"))
				mv.visitVarInsn(ALOAD, 0);
			else
				AsmUtil.loadThis(mv, access);
			mv.visitMethodInsn(INVOKESTATIC, JDBCStatementASM.TRACESQL, "dbcOpenStart",
					"(Ljava/lang/Object;)Ljava/lang/Object;", false);
		}

		@Override
		protected void exit(int opcode) {
			// At the return the connection is already on the stack, and stat is pushed above it,
			// so dbcOpenEnd receives (connection, stat) and the value it returns is what the
			// method returns.
			mv.visitVarInsn(ALOAD, stat);
			mv.visitMethodInsn(INVOKESTATIC, JDBCStatementASM.TRACESQL, "dbcOpenEnd",
					"(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", false);
			// dbcOpenEnd is declared to return Object, so this cast gives ARETURN the Connection
			// type that the verifier expects.
			mv.visitTypeInsn(CHECKCAST, "java/sql/Connection");
		}

		@Override
		protected void error() {
			// loadStatAndError pushes the (Object, Throwable) pair that dbcOpenError takes.
			loadStatAndError();
			mv.visitMethodInsn(INVOKESTATIC, JDBCStatementASM.TRACESQL, "dbcOpenError",
					"(Ljava/lang/Object;Ljava/lang/Throwable;)V", false);
		}
	}
}
