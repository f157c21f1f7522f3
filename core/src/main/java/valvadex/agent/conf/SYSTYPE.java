/*
 * Byte codes for the system monitoring source chosen by ConfSysMon.findType. They run from 1 to 7,
 * so no type uses 0.
 */
package valvadex.agent.conf;

public class SYSTYPE {
    public static final byte NONE = 1;
    public static final byte ECS = 2;
    public static final byte KUBE = 3;
    public static final byte LINUX = 4;
    public static final byte JMX = 5;
    public static final byte SHELL = 6;
    public static final byte SIGAR = 7;
    
}
