/*
 * Reads system-monitoring settings from a Configure: Sigar, AWS ECS, /proc stat, shell command,
 * and CPU and disk event thresholds. findType then turns those static flags into one SYSTYPE code
 * in a fixed order of priority. apply must run first so that findType sees current flags. findType
 * checks the micro-mode flag on the Configure singleton, not on the object passed to apply.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.agent.counter.task.res.util.LinuxProcStatUtil;
import valvadex.util.SystemUtil;

public class ConfSysMon {
    // system monitoring

    public static boolean aws_ecs_enabled = false;
    public static int aws_ecs_stat_interval = 3000;

    public static boolean linux_proc_stat_enabled = false;
    public static float correction_factor_cpu = 1;
    public static float correction_factor_pcpu = 1;

    public static boolean sigar_enabled = true;
    public static boolean sigar_disk_enabled = false;
    public static String sigar_disk_path = ".";
    public static long sigar_disk_interval = 300000L;
    public static boolean _enable_emb_sigar = true;
    
    public static boolean shell_perf_enabled = false;
    public static String shell_perf_command = "vmstat 2";
    
    public static int cpu_event_percent = 90;
    public static int cpu_event_duration = 10000;
    public static long cpu_event_interval = 300000L;
    public static boolean cpu_event_enabled = false;
    public static String cpu_event_action = null;
    
    public static int disk_event_percent = 90;
    public static long disk_event_interval = 3600000L;
    public static boolean disk_event_enabled = false;
    public static String disk_event_action = null;

    public static void apply(Configure conf) {
        // Sigar defaults to on outside micro mode, or in micro mode when a pod name is known. On
        // Java 9 or later the default is forced off, though an explicit sigar_enabled key still
        // wins.
        boolean sigar_default = !conf.VALVADEX_MICRO_ENABLED || Configure.POD_NAME != null;
        if (SystemUtil.IS_JAVA_OVER9())
            sigar_default = false;
        sigar_enabled = conf.enabled && conf.getBoolean("sigar_enabled", sigar_default);
        sigar_disk_enabled = conf.enabled && conf.getBoolean("sigar_disk_enabled", false);
        // The default here is the sigar_enabled value computed on the line above, so these two
        // lines must stay in this order.
        _enable_emb_sigar = conf.enabled && conf.getBoolean("_enable_emb_sigar", sigar_enabled);
        sigar_disk_path = conf.getValue("sigar_disk_path", ".");
        sigar_disk_interval = conf.getLong("sigar_disk_interval", 300000L);

        // ECS monitoring turns on only when the ECS metadata environment variable exists, and the
        // config key can then switch it off. If anything here throws, the throwable is swallowed
        // and aws_ecs_enabled may keep the value from the previous call.
        try {
            String meta_uri = System.getenv("ECS_CONTAINER_METADATA_URI");
            aws_ecs_enabled = meta_uri != null;
            if (aws_ecs_enabled)
                aws_ecs_enabled = conf.getBoolean("valvadex.ecs.enabled", true);
        } catch (Throwable e) {
        }
        linux_proc_stat_enabled = conf.getBoolean("linux_proc_stat_enabled", false);
        correction_factor_cpu = conf.getFloat("correction_factor_cpu", 1);
        correction_factor_pcpu = conf.getFloat("correction_factor_pcpu", 1);

        aws_ecs_stat_interval = conf.getInt("aws_ecs_stat_interval", 3000);
        // Values below 1000 are raised to 1000. For example, a configured 500 becomes 1000.
        if (aws_ecs_stat_interval < 1000) {
            aws_ecs_stat_interval = 1000;
        }
        shell_perf_enabled = conf.getBoolean("shell_perf_enabled", false);
        // When the key is unset the command becomes "vmstat 3", not the initializer's "vmstat 2".
        shell_perf_command = conf.getValue("shell_perf_command", "vmstat 3");
        
        disk_event_percent = conf.getInt("disk_event_percent", 90);
        disk_event_interval = conf.getLong("disk_event_interval", 3600000L);
        disk_event_enabled = conf.getBoolean("disk_event_enabled", false);
        // After apply, an unset action is the empty string, not the initial null.
        disk_event_action = conf.getValue("disk_event_action", "");

        cpu_event_percent = conf.getInt("cpu_event_percent", 90);
        cpu_event_duration = conf.getInt("cpu_event_duration", 10000);
        cpu_event_interval = conf.getLong("cpu_event_interval", 300000L);
        cpu_event_enabled = conf.getBoolean("cpu_event_enabled", false);
        cpu_event_action = conf.getValue("cpu_event_action", "");

    }

    /**
     * Returns the first match in this order: KUBE for micro mode, then ECS, then LINUX or JMX when
     * proc stat is requested, then SHELL, then SIGAR, and JMX as the fallback. NONE is only the
     * starting value and is never returned.
     */
    public static byte findType() {
        
        byte t = SYSTYPE.NONE;
        if (Configure.getInstance().VALVADEX_MICRO_ENABLED) {
            t = SYSTYPE.KUBE;
        } else if (aws_ecs_enabled) {
            t = SYSTYPE.ECS;
        } else if (linux_proc_stat_enabled) {
            // Both Linux checks must pass. Otherwise a proc-stat request falls back to JMX.
            if (SystemUtil.IS_LINUX && LinuxProcStatUtil.isLinux()) {
                t = SYSTYPE.LINUX;
            } else {
                t = SYSTYPE.JMX;
            }
        } else if (shell_perf_enabled) {
            t = SYSTYPE.SHELL;
        } else if (sigar_enabled) {
            t = SYSTYPE.SIGAR;
        } else {
            t = SYSTYPE.JMX;
        }
        return t;
    }

}
