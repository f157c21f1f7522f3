package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassVisitor;

/**
 * Records the failure of a Play WS call as the transaction's error: Play's own completion
 * handlers of the Ning async HTTP client (direct subclasses of AsyncCompletionHandler in a play
 * package) pass the Throwable of onThrowable to TraceMain.exception.
 */
public class PlayWSRequestThrowableHandlerASM extends IASM {

	private HookingSet mset = new HookingSet();

	public PlayWSRequestThrowableHandlerASM() {
		mset.add("onThrowable(Ljava/lang/Throwable;)V");
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (className.startsWith("play/") && "com/ning/http/client/AsyncCompletionHandler".equals(classDesc.superName))
			return new SpringExceptionHandlerASM.HandlerCV(cv, mset);
		return cv;
	}
}
