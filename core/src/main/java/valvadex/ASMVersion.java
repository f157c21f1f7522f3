/*
 * Holds the ASM library version string as a public static field.
 */
package valvadex;

public class ASMVersion {
	static public String version = "7.1";
}
