/*
 * Injects code at the start of each matched method's body that checks every object-typed argument
 * and passes each one that is a Throwable to TraceMain.exception. HandlerCV is shared with the
 * Play WS hook, which supplies its own method set. For each class, HookingSet.getMatch merges
 * every class pattern that fits, and MethodASM.isTarget decides for each method.
 */
package valvadex.agent.asm;

import java.util.List;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;

/**
 * Records the exception that an exception handler receives as the transaction's error: at the
 * entry of Spring MVC's DispatcherServlet.processHandlerException and of the methods of
 * hook_exception_handler, each argument that is a Throwable goes to TraceMain.exception.
 */
public class SpringExceptionHandlerASM extends IASM implements Opcodes {

	private List<HookingSet> target;

	public SpringExceptionHandlerASM() {
		// Spring's handler is always listed first, and hook_exception_handler appends further
		// comma-separated entries.
		this("org.springframework.web.servlet.DispatcherServlet.processHandlerException,"
				+ ConfHook.hook_exception_handler);
	}

	SpringExceptionHandlerASM(String patterns) {
		target = HookingSet.getHookingMethodSet(patterns);
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		HookingSet mset = HookingSet.getMatch(target, className);
		return mset == null ? cv : new HandlerCV(cv, mset);
	}

	static class HandlerCV extends ClassVisitor {
		private HookingSet mset;

		HandlerCV(ClassVisitor cv, HookingSet mset) {
			super(API, cv);
			this.mset = mset;
		}

		@Override
		public MethodVisitor visitMethod(final int access, String name, final String desc, String signature,
				String[] exceptions) {
			MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
			if (mv == null || MethodASM.isTarget(mset, access, name, desc) == false)
				return mv;
			return new MethodVisitor(API, mv) {
				@Override
				public void visitCode() {
					// The checks are emitted after visitCode, so they run before the original
					// first instruction.
					super.visitCode();
					Type[] args = Type.getArgumentTypes(desc);
					// Instance methods keep this in slot 0, so their arguments start at slot 1.
					int slot = AsmUtil.isStatic(access) ? 0 : 1;
					// Slots advance by type size. For example, for (JLjava/lang/Throwable;)V in an
					// instance method the long takes slots 1 and 2 and the Throwable sits at slot
					// 3.
					for (int i = 0; i < args.length; slot += args[i].getSize(), i++) {
						// Primitive and array arguments are skipped.
						if (args[i].getSort() != Type.OBJECT)
							continue;
						Label skip = new Label();
						mv.visitVarInsn(ALOAD, slot);
						mv.visitTypeInsn(INSTANCEOF, "java/lang/Throwable");
						// INSTANCEOF yields 0 for null as well, so a null argument is skipped.
						mv.visitJumpInsn(IFEQ, skip);
						mv.visitVarInsn(ALOAD, slot);
						mv.visitTypeInsn(CHECKCAST, "java/lang/Throwable");
						mv.visitMethodInsn(INVOKESTATIC, "valvadex/agent/trace/TraceMain", "exception",
								"(Ljava/lang/Throwable;)V", false);
						mv.visitLabel(skip);
					}
				}
			};
		}
	}
}
