/*
 * Wraps selected methods so that each call reports to TraceMain.startService on entry and to
 * endService on every exit, whether it returns or throws. When the instance is built it reads
 * three sources: hook_service_patterns, the super class and interface lists, and the weaving set
 * for each class. transform uses them to decide whether any method of a class can qualify. The
 * anonymous visitor then filters each method and hands the ones that pass to ServiceMV. Weaving
 * methods skip the access and ignore-list checks that methods chosen by the other two sources must
 * pass.
 */
package valvadex.agent.asm;

import java.util.List;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.asm.util.HookingSetUtil;
import valvadex.agent.asm.weaving.WeavingHookSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.util.StrMatch;

/**
 * Turns the methods selected by hook_service_patterns, by the super classes and interfaces of
 * hook_service_supers/_interfaces, and the @Tracing(tx="service") weaving methods into non-HTTP
 * transactions; the outermost call starts one.
 */
public class ServiceASM extends IASM implements Opcodes {
	private static final String TRACEMAIN = "valvadex/agent/trace/TraceMain";

	private List<HookingSet> patterns = HookingSet.getHookingMethodSet(ConfHook.hook_service_patterns);
	private List<StrMatch> supers = HookingSetUtil.getMatchList(ConfHook.hook_service_supers);
	private List<StrMatch> interfaces = HookingSetUtil.getMatchList(ConfHook.hook_service_interfaces);

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (ConfHook.hook_serivce_enabled == false)
			return cv;
		final HookingSet mset = HookingSet.getMatch(patterns, className);
		final HookingSet weave = WeavingHookSet.serviceTx.get(className);
		final boolean all = HookingSet.isSubOf(supers, interfaces, classDesc);
		// No source names the class, so its bytes pass through untouched.
		if (mset == null && weave == null && all == false)
			return cv;
		// The dotted form used in the names handed to TraceMain; for example com/x/OrderSvc
		// becomes com.x.OrderSvc.
		final String dotted = className.replace('/', '.');
		return new ClassVisitor(API, cv) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String desc, String signature,
					String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
				// Constructors and static initialisers (names starting with '<') are never
				// wrapped. Neither are abstract, native or synthetic methods; the abstract and
				// native ones have no body to wrap.
				if (mv == null || name.startsWith("<") || (access & (ACC_ABSTRACT | ACC_NATIVE | ACC_SYNTHETIC)) != 0)
					return mv;
				// A weaving method goes straight to wrapping. Any other method needs a pattern
				// match or a matching super class or interface, and must then pass the access
				// flags and the ignore list.
				if (weave == null || weave.isA(name, desc) == false) {
					if (mset == null || mset.isA(name, desc) == false) {
						if (all == false)
							return mv;
					}
					if (AsmUtil.isAccess(access, ConfHook.hook_service_access_public_enabled,
							ConfHook.hook_service_access_protected_enabled, ConfHook.hook_service_access_private_enabled,
							ConfHook.hook_service_access_none_enabled) == false
							|| ConfHook.hook_serivce_ignore_methods.contains(name))
						return mv;
				}
				return new ServiceMV(access, name, desc, mv, dotted);
			}
		};
	}

	static class ServiceMV extends AroundMV {
		private String name;
		private String className;

		ServiceMV(int access, String name, String desc, MethodVisitor mv, String className) {
			super(access, desc, mv);
			this.name = name;
			this.className = className;
		}

		@Override
		protected void enter() {
			// startService receives, in this order, "Class.method", the class, the method, the
			// descriptor, this (null when static) and an Object[] of the boxed arguments.
			AsmUtil.PUSH(mv, className + "." + name);
			AsmUtil.PUSH(mv, className);
			AsmUtil.PUSH(mv, name);
			AsmUtil.PUSH(mv, desc);
			AsmUtil.loadThis(mv, access);
			AsmUtil.loadArgs(mv, access, desc);
			mv.visitMethodInsn(INVOKESTATIC, TRACEMAIN, "startService",
					"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;",
					false);
		}

		@Override
		protected void exit(int opcode) {
			// On a normal exit endService gets stat and the return value, then a null Throwable.
			loadStatAndReturn();
			mv.visitInsn(ACONST_NULL);
			mv.visitMethodInsn(INVOKESTATIC, TRACEMAIN, "endService",
					"(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Throwable;)V", false);
		}

		@Override
		protected void error() {
			// After the SWAP the null return value sits between the two values loadStatAndError
			// pushed, matching endService's stat, return value, Throwable order.
			loadStatAndError();
			mv.visitInsn(ACONST_NULL);
			mv.visitInsn(SWAP);
			mv.visitMethodInsn(INVOKESTATIC, TRACEMAIN, "endService",
					"(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Throwable;)V", false);
		}
	}
}
