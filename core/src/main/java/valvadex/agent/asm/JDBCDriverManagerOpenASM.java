/*
 * Wraps the three-argument DriverManager.getConnection (url, properties, caller class) in
 * JDBCConnectionOpenASM.OpenMV when hook_dbopen_enabled is on. The method is static and its first
 * parameter is an object, so OpenMV passes the url as the source of the connection.
 */
package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * Times the connections opened through java.sql.DriverManager, with the JDBC url as their source.
 */
public class JDBCDriverManagerOpenASM extends IASM implements Opcodes {
	private static final String TARGET = "java/sql/DriverManager";
	private static final String DESC = "(Ljava/lang/String;Ljava/util/Properties;Ljava/lang/Class;)Ljava/sql/Connection;";

	@Override
	public void reserved(ReservedSet classSet) {
		// DriverManager is listed here because it may be loaded before the agent starts, and the
		// boot then redefines it.
		classSet.addClass(TARGET);
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (ConfHook.hook_dbopen_enabled == false || !TARGET.equals(className))
			return cv;
		return new ClassVisitor(API, cv) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String desc, String signature,
					String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
				// The descriptor must match exactly, so the other getConnection overloads are left
				// unwrapped.
				if (mv != null && "getConnection".equals(name) && DESC.equals(desc))
					return new JDBCConnectionOpenASM.OpenMV(access, desc, mv);
				return mv;
			}
		};
	}
}
