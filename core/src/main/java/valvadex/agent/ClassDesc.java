package valvadex.agent;

/**
 * The header of the class being transformed, as AgentTransformer reads it.
 */
public class ClassDesc {
	public int version;
	public int access;
	public String name;
	public String superName;
	public String[] interfaces;
	public Class classBeingRedefined;
}
