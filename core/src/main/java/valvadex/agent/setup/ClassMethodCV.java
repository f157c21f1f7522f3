/*
 * A class visitor for a method search. The caller sets jar and f_method before the class is read.
 * Then each method whose name equals f_method is printed with the jar, the class name and its
 * descriptor, so each overload prints on its own line.
 */
package valvadex.agent.setup;

import valvadex.agent.AgentTransformer;
import valvadex.agent.ClassDesc;
import valvadex.agent.asm.IASM;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * Prints "jar [class] method+desc" for each method of the class named f_method.
 */
class ClassMethodCV extends ClassVisitor implements Opcodes {

	public static boolean classOnly = false;
	public static ClassDesc classDesc = new ClassDesc();
	public String jar;
	public String f_method;
	private String className;

	public ClassMethodCV() {
		super(IASM.API, AgentTransformer.getClassWriter(classDesc));
	}

	public void visit(int version, int access, String name, String signature,
			String superName, String[] interfaces) {
		super.visit(version, access, name, signature, superName, interfaces);
		// Kept as ASM gives it, in internal slash form such as java/lang/String.
		className = name;
	}

	public MethodVisitor visitMethod(int access, String name, String desc,
			String signature, String[] exceptions) {
		if (name.equals(f_method)) {
			System.out.println(jar + " [" + className + "] " + name + desc);
		}
		return super.visitMethod(access, name, desc, signature, exceptions);
	}
}
