/*
 * Checks the class name against the hook_constructor_patterns matchers and leaves unmatched
 * classes unchanged. For a match, each constructor calls TraceMain.capThis with the dotted class
 * name, that constructor's descriptor and this, just before its void return.
 */
package valvadex.agent.asm;

import java.util.List;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSetUtil;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.util.StrMatch;

/**
 * Records each object built by a class of hook_constructor_patterns (class names with '*'):
 * TraceMain.capThis(class, constructor desc, this) before each return of its constructors.
 */
public class CapThisASM extends IASM implements Opcodes {

	private List<StrMatch> target = HookingSetUtil.getMatchList(ConfHook.hook_constructor_patterns);

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		int i = 0;
		// Linear scan; the loop stops at the first pattern that includes the class, and i reaching
		// the list size means none did.
		while (i < target.size() && target.get(i).include(className) == false)
			i++;
		if (i == target.size())
			return cv;
		final String cname = className.replace('/', '.');
		return new ClassVisitor(API, cv) {
			@Override
			public MethodVisitor visitMethod(int access, String name, final String desc, String signature,
					String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
				if (mv == null || name.equals("<init>") == false)
					return mv;
				return new MethodVisitor(API, mv) {
					@Override
					public void visitInsn(int opcode) {
						// Constructors end in plain RETURN, so the object is fully built when
						// captured; a constructor that exits by throwing records nothing.
						if (opcode == RETURN) {
							AsmUtil.PUSH(mv, cname);
							AsmUtil.PUSH(mv, desc);
							// Slot 0 holds this in every constructor.
							mv.visitVarInsn(ALOAD, 0);
							mv.visitMethodInsn(INVOKESTATIC, "valvadex/agent/trace/TraceMain", "capThis",
									"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;)V", false);
						}
						super.visitInsn(opcode);
					}
				};
			}
		};
	}
}
