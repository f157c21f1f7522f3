package valvadex.agent.setup;

import java.util.Stack;

import valvadex.agent.AgentTransformer;
import valvadex.agent.ClassDesc;
import valvadex.agent.asm.IASM;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * Class visitor of the caller search: hands each method to a ClassMV, which looks for the text on
 * the top of caller. In class-only mode the remaining methods are skipped once one has matched.
 */
class ClassCV extends ClassVisitor implements Opcodes {

	public static boolean classOnly = false;
	public static ClassDesc classDesc = new ClassDesc();
	public static Stack<String> caller = new Stack<String>();
	public static Stack<String> spacing = new Stack<String>();

	public boolean flag = false;
	private String className;

	public ClassCV() {
		super(IASM.API, AgentTransformer.getClassWriter(classDesc));
	}

	public void visit(int version, int access, String name, String signature,
			String superName, String[] interfaces) {
		super.visit(version, access, name, signature, superName, interfaces);
		className = ClassMV.c(name);
	}

	public MethodVisitor visitMethod(int access, String name, String desc,
			String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		if (classOnly && flag) {
			return mv;
		}
		return new ClassMV(this, access, desc, mv, className, name);
	}
}
