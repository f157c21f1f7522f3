package valvadex.agent.trace;

/**
 * One hooked call: the class (slash name), method, descriptor, receiver and arguments, and the
 * value it returned once known.
 */
public class HookArgs {
	public String class1;
	public String method;
	public String method_desc;
	public Object this1;
	public Object[] args;
	public Object returnValue;

	public HookArgs(String className, String methodName, String methodDesc, Object _this, Object[] arg) {
		this.class1 = className;
		this.method = methodName;
		this.method_desc = methodDesc;
		this.this1 = _this;
		this.args = arg;
	}
}
