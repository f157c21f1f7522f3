/*
 * Injects a call at the start of an instrumented method. It pushes the configured string and
 * invokes the static customOpen(String) on TraceSQLAsync when PLAY2_ENABLED is set, otherwise on
 * TraceSQL.
 */
package valvadex.agent.asm;

import valvadex.agent.Configure;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.trace.sql.TraceSQL;
import valvadex.agent.trace.sql.TraceSQLAsync;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

class CustomLeakOpenMV extends LocalVariablesSorter implements Opcodes {

	/**
	 * The target class is fixed once, when this class initializes.
	 */
	private static final String TRACE_SQL = Configure.PLAY2_ENABLED ? TraceSQLAsync.class.getName().replace('.', '/')
			: TraceSQL.class.getName().replace('.', '/');

	private static final String METHOD = "customOpen";
	private static final String SIGNATURE = "(Ljava/lang/String;)V";
	private String method;

	public CustomLeakOpenMV(int access, String desc, MethodVisitor mv, String method) {
		super(IASM.API, access, desc, mv);
		this.method=method;
	}

	@Override
	public void visitCode() {

		// Emitting before super.visitCode makes the hook run ahead of the method's own
		// instructions.
		AsmUtil.PUSH(mv, method);
		mv.visitMethodInsn(INVOKESTATIC, TRACE_SQL, METHOD, SIGNATURE, false);

		super.visitCode();

	}
}
