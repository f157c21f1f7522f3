/*
 * Prints the JVM's input arguments, as reported by the runtime MXBean, to standard output.
 */
package valvadex.agent.topology;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;

public class JMX {

    public static void main(String[] args) {
        RuntimeMXBean rtmx = ManagementFactory.getRuntimeMXBean();
        rtmx.getStartTime();

        System.out.println(rtmx.getInputArguments());
    }



}
