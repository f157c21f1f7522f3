/*
 * Weaves the result set classes that JDBCStatementASM.isTarget selects, so that each row fetch and
 * each close reach TraceSQL. In next()Z, every IRETURN passes the boolean about to be returned,
 * together with this, to rsnext, and rsnext's boolean becomes the returned value. In close()V,
 * rsclose is called with this before the original body runs.
 */
package valvadex.agent.asm;

import java.util.HashSet;
import java.util.Set;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * Counts the fetched rows: next() hands its result to TraceSQL.rsnext, close() calls
 * TraceSQL.rsclose first; in the classes that directly implement java.sql.ResultSet
 * (hook_jdbc_rs_default_enabled) and in hook_jdbc_rs_classes.
 */
public class JDBCResultSetASM extends IASM implements Opcodes {
	private Set<String> target = new HashSet<String>();

	public JDBCResultSetASM() {
		target.addAll(HookingSet.getClassAndKey(ConfHook.hook_jdbc_rs_classes).keySet());
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (ConfHook.hook_dbsql_enabled == false || !JDBCStatementASM.isTarget(target,
				ConfHook.hook_jdbc_rs_default_enabled, "java/sql/ResultSet", className, classDesc))
			return cv;
		return new ClassVisitor(API, cv) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String desc, String signature,
					String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
				// Static methods are skipped because the injected code loads this from slot 0.
				if (mv == null || (access & (ACC_ABSTRACT | ACC_NATIVE | ACC_STATIC)) != 0)
					return mv;
				if ("next".equals(name) && "()Z".equals(desc)) {
					return new MethodVisitor(API, mv) {
						@Override
						public void visitInsn(int opcode) {
							// At IRETURN the boolean result is on top of the stack; pushing this
							// after it gives the (Z, Object) order that rsnext takes.
							if (opcode == IRETURN) {
								mv.visitVarInsn(ALOAD, 0);
								mv.visitMethodInsn(INVOKESTATIC, JDBCStatementASM.TRACESQL, "rsnext",
										"(ZLjava/lang/Object;)Z", false);
							}
							super.visitInsn(opcode);
						}
					};
				}
				if ("close".equals(name) && "()V".equals(desc)) {
					return new MethodVisitor(API, mv) {
						@Override
						public void visitCode() {
							// Emitting the call right after super.visitCode places it ahead of the
							// method's first original instruction.
							super.visitCode();
							mv.visitVarInsn(ALOAD, 0);
							mv.visitMethodInsn(INVOKESTATIC, JDBCStatementASM.TRACESQL, "rsclose", "(Ljava/lang/Object;)V",
									false);
						}
					};
				}
				return mv;
			}
		};
	}
}
