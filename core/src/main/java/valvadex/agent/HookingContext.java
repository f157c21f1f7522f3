/*
 * Groups a class loader, a class name and the class being redefined, as a class file transformer
 * receives them, into one value set by the constructor.
 */
package valvadex.agent;

public class HookingContext {
	public ClassLoader loader;
	public String className;
	public Class classBeingRedefined;

	public HookingContext(ClassLoader loader, String className, Class classBeingRedefined) {
		this.loader = loader;
		this.className = className;
		this.classBeingRedefined = classBeingRedefined;
	}
}
