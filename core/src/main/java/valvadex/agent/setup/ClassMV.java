/*
 * Method visitor used in caller mode. It passes every call instruction on unchanged. The first
 * time a call target contains the search text on top of ClassCV.caller, it prints the calling
 * method, or only its class.
 */
package valvadex.agent.setup;

import valvadex.agent.asm.IASM;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;
import valvadex.util.AnsiPrint;

class ClassMV extends LocalVariablesSorter implements Opcodes {

	/**
	 * Set after the first match, so the method's remaining calls are neither checked nor printed.
	 */
	boolean flag = false;

	private String cname;
	private String mname;
	private String desc;
	ClassCV parent;

	public static String c(String name) {
		return name.replace('/', '.');
	}

	public ClassMV(ClassCV parent, int access, String desc, MethodVisitor mv,
			String cname, String mname) {
		super(IASM.API, access, desc, mv);

		this.cname = cname;
		this.mname = mname;
		this.desc = desc;
		this.parent = parent;
	}

	@Override
	public void visitMethodInsn(int opcode, String owner, String name,
			String desc, boolean itf) {
		super.visitMethodInsn(opcode, owner, name, desc, itf);

		if (flag) {
			return;
		}
		owner = c(owner);

		// The target joins the dot-form owner, the method name, and the argument and return text
		// from the descriptor. For example, an owner of java/io/File becomes java.io.File.
		String target = owner + "." + name + AsmUtil.getArgString(desc)
				+ AsmUtil.getReturnString(desc);

		if (ClassFinder.debug) {
			System.out.println(ClassCV.spacing.peek() + "\tdebug call "
					+ target);
		}

		if (target.indexOf(ClassCV.caller.peek()) >= 0) {
			if (ClassCV.classOnly) {
				System.out.println(ClassCV.spacing.peek()
						+ AnsiPrint.yellow(cname) + " -> " + target);
				parent.flag = true;
				flag = true;
			} else {
				System.out.println(ClassCV.spacing.peek()
						+ AnsiPrint.yellow(cname + "." + mname
								+ AsmUtil.getArgString(this.desc)));
				System.out.println(ClassCV.spacing.peek() + "\t\t -> "
						+ target);
				flag = true;
			}

		}
	}

}
