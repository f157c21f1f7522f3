/*
 * Marks FileInputStream and FileOutputStream for rewriting with FileOpenCV, and reserved reports
 * both names. Both classes pass through unchanged when ConfHook.hook_file_enabled is off.
 */
package valvadex.agent.asm;

import java.util.HashSet;

import valvadex.agent.ClassDesc;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class FileOpenASM extends IASM implements Opcodes {

	public HashSet<String> target = new HashSet();

	@Override
	public void reserved(ReservedSet classSet) {
		classSet.addClass(target);
	}
	 
	public FileOpenASM() {
		target.add("java/io/FileInputStream");
		target.add("java/io/FileOutputStream");
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		
		// The flag is read on each transform, so a change applies to classes loaded afterwards.
		if(ConfHook.hook_file_enabled==false){
			return cv;
		}
		
		if (target.contains(className)) {
			return new FileOpenCV(cv,className);
		}
		return cv;
	}

}
