/*
 * Finds the HookingSet for the class among the open patterns and returns the class untouched when
 * none matches. Otherwise each accepted method gets a CustomLeakOpenMV, labelled
 * "dotted.Class.method". Abstract and native methods and the static initializer are excluded.
 */
package valvadex.agent.asm;

import java.util.List;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * Counts an open of a custom resource (CustomLeakOpenMV) at the entry of each method of
 * hook_custom_open_patterns, labelled with the dotted class and method name.
 */
public class CustomLeakOpenASM extends IASM implements Opcodes {

	private List<HookingSet> target = HookingSet.getHookingMethodSet(ConfHook.hook_custom_open_patterns);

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
				// Bodiless methods cannot take injected code, and <clinit> is excluded even if a
				// pattern would accept it.
				if (mv == null || (access & (ACC_ABSTRACT | ACC_NATIVE)) != 0 || name.equals("<clinit>")
						|| mset.isA(name, desc) == false)
					return mv;
				// The label does not include the descriptor, so overloads share one label.
				return new CustomLeakOpenMV(access, desc, mv, cname + "." + name);
			}
		};
	}
}
