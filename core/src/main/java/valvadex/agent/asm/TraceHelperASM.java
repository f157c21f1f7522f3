/*
 * Wraps the methods matched by a pattern list with a TraceMain call on entry and another before
 * each return; the names of both calls are set per instance, and a null name leaves that call out.
 * The pattern list is parsed once in the constructor, transform merges the patterns that fit the
 * class, and HelperMV emits the calls. Both calls begin with the same four values: the dotted
 * class name, the method name, the descriptor and this.
 */
package valvadex.agent.asm;

import java.util.List;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * Calls TraceMain.traceHelperStart(class, method, desc, this, args) at the entry and
 * traceHelperEnd(class, method, desc, this, return value) before each return of the methods of
 * hook_trace_helper_patterns. The subclasses make the same calls to other TraceMain entries, or
 * only one of the two, for their own patterns.
 */
public class TraceHelperASM extends IASM implements Opcodes {

	private static final String TRACEMAIN = "valvadex/agent/trace/TraceMain";
	private static final String START_SIGNATURE = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;[Ljava/lang/Object;)V";
	private static final String END_SIGNATURE = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;Ljava/lang/Object;)V";

	private List<HookingSet> target;
	private String startMethod;
	private String endMethod;

	public TraceHelperASM() {
		this(ConfHook.hook_trace_helper_patterns, "traceHelperStart", "traceHelperEnd");
	}

	/**
	 * Either startMethod or endMethod may be null, and HelperMV then omits that call.
	 */
	TraceHelperASM(String patterns, String startMethod, String endMethod) {
		this.target = HookingSet.getHookingMethodSet(patterns);
		this.startMethod = startMethod;
		this.endMethod = endMethod;
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		final HookingSet mset = HookingSet.getMatch(target, className);
		if (mset == null)
			return cv;
		final String cname = className.replace('/', '.');
		return new ClassVisitor(API, cv) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String desc, String signature,
					String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
				if (mv == null || MethodASM.isTarget(mset, access, name, desc) == false)
					return mv;
				return new HelperMV(access, name, desc, mv, cname);
			}
		};
	}

	/**
	 * It is an inner class so that it can read the outer instance's startMethod and endMethod.
	 * LocalVariablesSorter makes newLocal return a slot that cannot clash with the method's own
	 * locals.
	 */
	class HelperMV extends LocalVariablesSorter implements Opcodes {
		private int access;
		private String name;
		private String desc;
		private String cname;
		private Type returnType;
		/**
		 * Stays -1 until the first return is seen; from then on one slot serves every return in
		 * the method.
		 */
		private int rtnIdx = -1;

		HelperMV(int access, String name, String desc, MethodVisitor mv, String cname) {
			super(API, access, desc, mv);
			this.access = access;
			this.name = name;
			this.desc = desc;
			this.cname = cname;
			this.returnType = Type.getReturnType(desc);
		}

		private void pushHead() {
			AsmUtil.PUSH(mv, cname);
			AsmUtil.PUSH(mv, name);
			AsmUtil.PUSH(mv, desc);
			// In a static method this pushes null in place of this.
			AsmUtil.loadThis(mv, access);
		}

		@Override
		public void visitCode() {
			super.visitCode();
			if (startMethod != null) {
				pushHead();
				AsmUtil.loadArgs(mv, access, desc);
				mv.visitMethodInsn(INVOKESTATIC, TRACEMAIN, startMethod, START_SIGNATURE, false);
			}
		}

		@Override
		public void visitInsn(int opcode) {
			// Only xRETURN opcodes trigger the end call, so a method left through ATHROW gets
			// none.
			if (endMethod != null && AsmUtil.isReturn(opcode)) {
				// The boxed copy (null for void) is parked in a local, because the end call needs
				// the four head values beneath it. The original value stays on the stack for the
				// return.
				AsmUtil.dupReturn(mv, returnType);
				if (rtnIdx < 0)
					rtnIdx = newLocal(Type.getType(Object.class));
				mv.visitVarInsn(ASTORE, rtnIdx);
				pushHead();
				mv.visitVarInsn(ALOAD, rtnIdx);
				mv.visitMethodInsn(INVOKESTATIC, TRACEMAIN, endMethod, END_SIGNATURE, false);
			}
			super.visitInsn(opcode);
		}
	}
}
