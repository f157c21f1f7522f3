package valvadex.agent.topology;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.List;

public class JMX {

    /**
     * Prints the JVM's startup arguments, such as -X and -D options.
     */
    public static void main(String[] args) {
        RuntimeMXBean rtmx = ManagementFactory.getRuntimeMXBean();
        rtmx.getStartTime();

        List<String> s = rtmx.getInputArguments();
        System.out.println(s);
    }



}
