/*
 * Prints an outline of one class in Java-like form: a header with access, name, superclass and
 * interfaces, then one line per method with access, return type, name and arguments, then a
 * closing brace. It forwards events to a ClassWriter made from ClassCV.classDesc, so that version
 * must be set before construction.
 */
package valvadex.agent.setup;

import valvadex.agent.AgentTransformer;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.util.AnsiPrint;

class ClassPrintCV extends ClassVisitor implements Opcodes {

	public static String c(String name) {
		return name.replace('/', '.');
	}

	private boolean isInterface;

	public ClassPrintCV() {
		super(IASM.API, AgentTransformer.getClassWriter(ClassCV.classDesc));
	}

	public void visit(int version, int access, String name, String signature,
			String superName, String[] interfaces) {
		super.visit(version, access, name, signature, superName, interfaces);
		name = c(name);
		superName = c(superName);

		// java.lang.Object is left out of the header, as it would be in source code.
		if (superName.equals("java.lang.Object")) {
			superName = "";
		} else {
			superName = " extends " + AnsiPrint.cyan(superName);
		}

		System.out.println(AsmUtil.getClassAccessString(access)
				+ AnsiPrint.yellow(name)
				+ superName
				+ " "
				+ (interfaces.length > 0 ? "implements "
						+ AnsiPrint.cyan(AsmUtil.infToString(interfaces))
						: "") + "{");

		// Kept for visitMethod, which formats method access differently for interface members.
		isInterface = AsmUtil.isInterface(access);

	}

	public MethodVisitor visitMethod(int access, String name, String desc,
			String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature,
				exceptions);
		System.out
				.println("\t " + AsmUtil.getMethodAccessString(access, isInterface)
						+ AsmUtil.getReturnString(desc)
						+ " " + AnsiPrint.cyan(name)
						+ AsmUtil.getArgString(desc));
		return mv;

	}
	
	public void visitEnd() {
		System.out.println("}");
	}


}
