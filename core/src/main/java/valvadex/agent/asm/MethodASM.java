/*
 * Turns selected methods into profiled method steps. For each class, transform gathers three
 * sources: weave from WeavingHookSet.profile, mset from hook_method_patterns, and all when a
 * direct super class or interface matches. An ignored class keeps only weave. Each chosen method
 * is registered with DataTextAgent under the hash of its dotted name and arguments, then wrapped
 * in MethodMV, which calls TraceMain at entry, exit and error. isTarget also filters methods for
 * MethodErrorASM, MethodLogASM and Play2RejectASM.
 */
package valvadex.agent.asm;

import java.util.List;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.asm.util.HookingSetUtil;
import valvadex.agent.asm.weaving.WeavingHookSet;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.data.DataTextAgent;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.util.HashUtil;
import valvadex.util.StrMatch;

/**
 * Profiles the methods of hook_method_patterns, every method of the classes whose direct super
 * class or interface is in hook_method_supers or hook_method_interfaces, and the @Tracing weaving
 * methods, as method steps: startMethod at entry, endMethod at each return and, with the
 * Throwable, when the method throws.
 */
public class MethodASM extends IASM implements Opcodes {

	private List<HookingSet> target = HookingSet.getHookingMethodSet(ConfHook.hook_method_patterns);
	private List<StrMatch> supers = HookingSetUtil.getMatchList(ConfHook.hook_method_supers);
	private List<StrMatch> interfaces = HookingSetUtil.getMatchList(ConfHook.hook_method_interfaces);

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (ConfHook.hook_methods_enabled == false)
			return cv;
		final HookingSet weave = WeavingHookSet.profile.get(className);
		// isIgnoreMethodClass switches off both pattern and super/interface matching, but a weave
		// set still applies.
		boolean ignored = ConfHook.isIgnoreMethodClass(className);
		final HookingSet mset = ignored ? null : HookingSet.getMatch(target, className);
		final boolean all = ignored == false && HookingSet.isSubOf(supers, interfaces, classDesc);
		if (weave == null && mset == null && all == false)
			return cv;
		final String cname = className.replace('/', '.');
		return new ClassVisitor(API, cv) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String desc, String signature,
					String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
				// With a null set, isTarget only drops bodiless, synthetic and initializer
				// methods; the set checks follow below.
				if (mv == null || isTarget(null, access, name, desc) == false)
					return mv;
				// Woven methods skip the access and prefix filters. Any other method must be in
				// mset, or belong to an all-matched class, and must then also pass the configured
				// access flags and not start with an ignored prefix.
				if (weave == null || weave.isA(name, desc) == false) {
					if (all == false && (mset == null || mset.isA(name, desc) == false))
						return mv;
					if (AsmUtil.isAccess(access, ConfHook.hook_method_access_public_enabled,
							ConfHook.hook_method_access_protected_enabled, ConfHook.hook_method_access_private_enabled,
							ConfHook.hook_method_access_none_enabled) == false || ConfHook.isIgnoreMethodPrefix(name))
						return mv;
				}
				// The name is the dotted class name, a dot, the method name and getArgString's
				// form of the descriptor.
				String fullname = cname + "." + name + AsmUtil.getArgString(desc);
				int hash = HashUtil.hash(fullname);
				// The name text is registered once, when the method is woven, so each traced call
				// pushes only constants.
				DataTextAgent.addMethod(hash, fullname);
				return new MethodMV(access, desc, mv, hash, fullname);
			}
		};
	}

	/**
	 * A method with a body, neither synthetic nor a constructor or class initializer, and in the
	 * set when one is given.
	 */
	static boolean isTarget(HookingSet methods, int access, String name, String desc) {
		return (access & (ACC_ABSTRACT | ACC_NATIVE | ACC_SYNTHETIC)) == 0 && name.startsWith("<") == false
				&& (methods == null || methods.isA(name, desc));
	}

	static class MethodMV extends AroundMV {
		private static final String TRACEMAIN = "valvadex/agent/trace/TraceMain";
		private static final String END_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Throwable;)V";
		private int hash;
		private String fullname;

		MethodMV(int access, String desc, MethodVisitor mv, int hash, String fullname) {
			super(access, desc, mv);
			this.hash = hash;
			this.fullname = fullname;
		}

		@Override
		protected void enter() {
			AsmUtil.PUSH(mv, hash);
			AsmUtil.PUSH(mv, fullname);
			mv.visitMethodInsn(INVOKESTATIC, TRACEMAIN, "startMethod", "(ILjava/lang/String;)Ljava/lang/Object;", false);
		}

		@Override
		protected void exit(int opcode) {
			// A normal return ends the step with a null Throwable; the return value is not passed,
			// so it stays on the stack untouched.
			mv.visitVarInsn(ALOAD, stat);
			mv.visitInsn(ACONST_NULL);
			mv.visitMethodInsn(INVOKESTATIC, TRACEMAIN, "endMethod", END_SIGNATURE, false);
		}

		@Override
		protected void error() {
			// When the method throws, the same endMethod call receives the Throwable instead of
			// null.
			loadStatAndError();
			mv.visitMethodInsn(INVOKESTATIC, TRACEMAIN, "endMethod", END_SIGNATURE, false);
		}
	}
}
