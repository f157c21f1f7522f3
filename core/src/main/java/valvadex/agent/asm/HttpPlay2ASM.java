/*
 * Picks Play classes for HTTP hooking when ConfHook.hook_http_enabled is on. Classes whose direct
 * superclass is play/mvc/Action or Action$Simple get an HttpPlay2CV without a method set. The
 * anonymous ActionBuilder class gets one limited to its apply method. reserved adds nothing, so
 * matching rests on transform alone.
 */
package valvadex.agent.asm;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class HttpPlay2ASM extends IASM implements Opcodes {

	public HashSet<String> superSet = new HashSet();
	private Map<String, HookingSet> target = new HashMap();
	
	@Override
	public void reserved(ReservedSet classSet) {
	}
	
	public HttpPlay2ASM() {
		superSet.add("play/mvc/Action");
		superSet.add("play/mvc/Action$Simple");
		AsmUtil.add(target, "play/api/mvc/ActionBuilder$$anon$1",
				"apply(Lplay/api/mvc/Request;)Lscala/concurrent/Future;");
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {

		if (ConfHook.hook_http_enabled == false)
			return cv;

		// Only the direct superclass is checked, so deeper subclasses of Action are not matched.
		if (superSet.contains(classDesc.superName)) {
			return new HttpPlay2CV(cv, className, null);
		} else {
			HookingSet mset = target.get(className);
			if (mset != null) {
				return new HttpPlay2CV(cv, className, mset);
			}
		}

		return cv;
	}

}
