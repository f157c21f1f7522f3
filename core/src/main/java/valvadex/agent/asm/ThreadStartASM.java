/*
 * Inserts a call at the entry of java.lang.Thread.start() that hands the starting thread to
 * TraceFutureTask.startThread. Thread is reserved so that, since it is already loaded when the
 * agent starts, the boot can redefine it and the transformer can reach it.
 */
package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * Records each Thread.start() of a traced thread: TraceFutureTask.startThread(this) at its entry.
 * java/lang/Thread is loaded before the agent, so it is reserved for redefinition.
 */
public class ThreadStartASM extends IASM implements Opcodes {

	private static final String THREAD = "java/lang/Thread";

	@Override
	public void reserved(ReservedSet classSet) {
		classSet.addClass(THREAD);
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (THREAD.equals(className) == false)
			return cv;
		return new ClassVisitor(API, cv) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String desc, String signature,
					String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
				// Only the start() that takes no arguments and returns void is hooked.
				if (mv == null || name.equals("start") == false || desc.equals("()V") == false)
					return mv;
				return new MethodVisitor(API, mv) {
					@Override
					public void visitCode() {
						super.visitCode();
						// this is the Thread being started. It is pushed after super.visitCode, so
						// the call runs before the original body.
						mv.visitVarInsn(ALOAD, 0);
						mv.visitMethodInsn(INVOKESTATIC, "valvadex/agent/trace/TraceFutureTask", "startThread",
								"(Ljava/lang/Thread;)V", false);
					}
				};
			}
		};
	}
}
