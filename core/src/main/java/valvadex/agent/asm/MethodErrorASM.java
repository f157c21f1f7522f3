/*
 * Wraps the whole body of each selected method in a catch-all handler that passes the Throwable to
 * TraceMain.methodError, with the method's dotted full name, and rethrows it. A class matching
 * hook_method_error_supers or _interfaces has every method that isTarget accepts wrapped.
 * Otherwise only the methods in its hook_method_error_patterns set are wrapped, and a class with
 * neither is returned unchanged. ErrorMV marks the start label in visitCode and appends the
 * handler in visitMaxs, after the original code.
 */
package valvadex.agent.asm;

import java.util.List;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.asm.util.HookingSetUtil;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.util.StrMatch;

/**
 * Hands the Throwable that leaves a method of hook_method_error_patterns (or of a class under
 * hook_method_error_supers/_interfaces) to TraceMain.methodError, then rethrows it.
 */
public class MethodErrorASM extends IASM implements Opcodes {

	private List<HookingSet> target = HookingSet.getHookingMethodSet(ConfHook.hook_method_error_patterns);
	private List<StrMatch> supers = HookingSetUtil.getMatchList(ConfHook.hook_method_error_supers);
	private List<StrMatch> interfaces = HookingSetUtil
			.getMatchList(ConfHook.hook_method_error_interfaces);

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		HookingSet mset = HookingSet.getMatch(target, className);
		// A super or interface match takes precedence over the patterns: mset is cleared, so
		// isTarget accepts every method.
		if (HookingSet.isSubOf(supers, interfaces, classDesc)) {
			mset = null;
		} else if (mset == null) {
			return cv;
		}
		final HookingSet methods = mset;
		final String cname = className.replace('/', '.');
		return new ClassVisitor(API, cv) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String desc, String signature,
					String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
				if (mv == null || MethodASM.isTarget(methods, access, name, desc) == false)
					return mv;
				return new ErrorMV(mv, cname + "." + name + AsmUtil.getArgString(desc));
			}
		};
	}

	static class ErrorMV extends MethodVisitor implements Opcodes {
		private String fullname;
		private Label start = new Label();

		ErrorMV(MethodVisitor mv, String fullname) {
			super(API, mv);
			this.fullname = fullname;
		}

		@Override
		public void visitCode() {
			super.visitCode();
			mv.visitLabel(start);
		}

		@Override
		public void visitMaxs(int maxStack, int maxLocals) {
			Label handler = new Label();
			// The range runs from the first instruction to the handler, which sits after all
			// original code, so it covers the whole body, and a null type catches any Throwable.
			// This entry follows the method's own try-catch entries, so those are searched first.
			mv.visitTryCatchBlock(start, handler, handler, null);
			mv.visitLabel(handler);
			// On the stack, [t] becomes [t, t] after DUP, then [t, t, name] after the push, then
			// [t, name, t] after SWAP. methodError consumes two values and leaves t for ATHROW.
			mv.visitInsn(DUP);
			AsmUtil.PUSH(mv, fullname);
			mv.visitInsn(SWAP);
			mv.visitMethodInsn(INVOKESTATIC, "valvadex/agent/trace/TraceMain", "methodError",
					"(Ljava/lang/String;Ljava/lang/Throwable;)V", false);
			mv.visitInsn(ATHROW);
			super.visitMaxs(maxStack, maxLocals);
		}
	}
}
