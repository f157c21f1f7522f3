/*
 * Prints the jar path and internal name of each visited class that implements or extends a type
 * whose slash-form name contains ClassSuperFinder.superName.
 */
package valvadex.agent.setup;

import valvadex.agent.AgentTransformer;
import valvadex.agent.ClassDesc;
import valvadex.agent.asm.IASM;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

class ClassSuperCV extends ClassVisitor implements Opcodes {

	public static boolean classOnly = false;
	public static ClassDesc classDesc = new ClassDesc();
	public String f_inf;
	public String jar;

	public static String c(String name) {
		return name.replace('/', '.');
	}

	public ClassSuperCV() {
		super(IASM.API, AgentTransformer.getClassWriter(classDesc));
	}

	public void visit(int version, int access, String name, String signature,
			String superName, String[] interfaces) {
		super.visit(version, access, name, signature, superName, interfaces);

		for (String inf : interfaces) {
			// The return prints a class at most once, even when an interface and the superclass
			// both match.
			if (inf.contains(ClassSuperFinder.superName)) {
				System.out.println(jar + " [" + name + "] ");
				return;
			} 
		}
		
		
		if (superName.contains(ClassSuperFinder.superName)) {
			System.out.println(jar + " [" + name + "] ");
		}
	}
	
	

}
