/*
 * Lets TracePlay2.reject cut Play 2 controller methods short. A class qualifies when a
 * throttle_play2reject_classes matcher includes its name, or when its direct super class or
 * interface matches. Every method that isTarget accepts, that returns an object and whose name is
 * not ignored gets a prologue. The prologue calls reject(); a non-null result is cast to the
 * declared return type and returned without running the body, while null lets the body run.
 */
package valvadex.agent.asm;

import java.util.List;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.asm.util.HookingSetUtil;
import valvadex.agent.conf.ConfThrottle;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.util.StrMatch;

/**
 * Lets the throttle answer a Play 2 request before the controller runs: at the entry of each
 * method returning an object in the classes of throttle_play2reject_classes (or under
 * throttle_play2reject_supers/_interfaces), except throttle_play2reject_ignore_methods, a non-null
 * TracePlay2.reject() is returned as the method's result.
 */
public class Play2RejectASM extends IASM implements Opcodes {

	private List<StrMatch> classes = HookingSetUtil.getMatchList(ConfThrottle.throttle_play2reject_classes);
	private List<StrMatch> supers = HookingSetUtil.getMatchList(ConfThrottle.throttle_play2reject_supers);
	private List<StrMatch> interfaces = HookingSetUtil.getMatchList(ConfThrottle.throttle_play2reject_interfaces);

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		// i stops at the first matcher that includes the class, so i == size means none did, and
		// only then does the super/interface test decide.
		int i = 0;
		while (i < classes.size() && classes.get(i).include(className) == false)
			i++;
		if (i == classes.size() && HookingSet.isSubOf(supers, interfaces, classDesc) == false)
			return cv;
		return new ClassVisitor(API, cv) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String desc, String signature,
					String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
				// Arrays are of ARRAY sort, so methods that return arrays, primitives or void are
				// left alone.
				final Type ret = Type.getReturnType(desc);
				if (mv == null || MethodASM.isTarget(null, access, name, desc) == false || ret.getSort() != Type.OBJECT
						|| ConfThrottle.throttle_play2reject_ignore_methods.contains(name))
					return mv;
				return new MethodVisitor(API, mv) {
					@Override
					public void visitCode() {
						super.visitCode();
						Label go = new Label();
						mv.visitMethodInsn(INVOKESTATIC, "valvadex/agent/trace/TracePlay2", "reject",
								"()Ljava/lang/Object;", false);
						// DUP keeps a copy for ARETURN. On null, the copy is popped at go, so the
						// original body starts with an empty stack.
						mv.visitInsn(DUP);
						mv.visitJumpInsn(IFNULL, go);
						// The cast fits the Object to the declared return type; a reject value of
						// any other type fails here with a ClassCastException.
						mv.visitTypeInsn(CHECKCAST, ret.getInternalName());
						mv.visitInsn(ARETURN);
						mv.visitLabel(go);
						mv.visitInsn(POP);
					}
				};
			}
		};
	}
}
