package valvadex.agent.trace;

/**
 * One hooked method's return: the class, method, descriptor, receiver and returned value.
 */
public class HookReturn {
	public String class1;
	public String method;
	public String method_desc;
	public Object this1;
	public Object returnValue;

	public HookReturn(String className, String methodName, String methodDesc, Object _this, Object rtn) {
		this.class1 = className;
		this.method = methodName;
		this.method_desc = methodDesc;
		this.this1 = _this;
		this.returnValue = rtn;
	}
}
