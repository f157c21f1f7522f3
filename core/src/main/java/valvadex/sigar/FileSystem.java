package valvadex.sigar;

/**
 * One mounted file system.
 */
public class FileSystem {
	public String devName;
	public String dirName;
	public String sysTypeName;
	public int type;
}
