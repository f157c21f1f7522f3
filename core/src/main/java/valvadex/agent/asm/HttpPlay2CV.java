/*
 * Chooses which methods of a selected class get HttpPlay2MV. Without a HookingSet, methods named
 * call whose descriptor starts with an Http$Context parameter are wrapped with true. With a set,
 * methods it accepts are wrapped with false.
 */
package valvadex.agent.asm;

import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

class HttpPlay2CV extends ClassVisitor implements Opcodes {

	private static String TARGET = "call";
	private static String TARGET_SIGNATURE = "(Lplay/mvc/Http$Context;";
	
	private String className;
	private HookingSet mset;

	public HttpPlay2CV(ClassVisitor cv, String className, HookingSet mset) {
		super(IASM.API, cv);
		
		this.className=className;
		this.mset = mset;
	}

	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {

		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		// A null visitor means the downstream visitor dropped this method, so there is nothing to
		// wrap.
		if (mv == null) {
			return mv;
		}
		if (mset == null) {
			if (name.equals(TARGET) && desc.startsWith(TARGET_SIGNATURE)) {
				return new HttpPlay2MV(access, desc, mv, true);
			}

		} else {
			if (mset.isA(name, desc)) {
				return new HttpPlay2MV(access, desc, mv, false);
			}
		}

		return mv;
	}

}
