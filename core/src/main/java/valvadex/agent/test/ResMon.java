/*
 * Runs a console loop that samples system CPU, process CPU, memory and disk every three seconds
 * and prints them as a table. The collecting task is picked by update from the type
 * ConfSysMon.findType reports. A ConfObserver callback on SystemCPU calls update again, so a
 * configuration change swaps the task while the loop is running. The loop reads the sysmon field
 * again on each pass, so a new task takes effect from the next sample.
 */
package valvadex.agent.test;

import valvadex.agent.Configure;
import valvadex.agent.boot.AgentBoot;
import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.conf.SYSTYPE;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.task.res.SystemECSTask;
import valvadex.agent.counter.task.res.SystemJMXTask;
import valvadex.agent.counter.task.res.SystemKubeTask;
import valvadex.agent.counter.task.res.SystemLinuxTask;
import valvadex.agent.counter.task.res.SystemShellTask;
import valvadex.agent.counter.task.res.SystemSigarTask;
import valvadex.agent.logo.Logo;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.DateUtil;
import valvadex.util.FormatUtil;
import valvadex.util.JarUtil;
import valvadex.util.ThreadUtil;

public class ResMon {
    public static void main(String[] args) {
        String home = JarUtil.getJarLocation(AgentBoot.class);
        System.setProperty("valvadex.home", home);
        // valvadex.home is set before Configure is first used, and the loop waits for configuration
        // to load so findType in update reads loaded values.
        Configure.getInstance().waitForInit();
        System.setProperty("valvadex.logo", "valvadex.logo");
        Logo.print();
        final ResMon r = new ResMon();
        // The first update has to run before the loop starts, because the loop calls process on
        // sysmon directly.
        r.update();
        ConfObserver.add("SystemCPU", new Runnable() {
            public void run() {
                r.update();
            }
        });


        int rows = 0;
        while (true) {
            // Each pass gets a fresh pack, so a printed row only holds values the task filled in
            // for this sample.
            CounterPack1 p = new CounterPack1();
            r.sysmon.process(p);
            // rows++ compares the old value, so the header prints before rows 0, 10, 20 and so on,
            // which is once every ten samples.
            if (rows++ % 10 == 0)
                System.out.println("       cpu\tpcpu\tmem\tdisk");
            System.out.println(DateUtil.hhmmss(System.currentTimeMillis())
                    + " " + toStr(p.cpu) + "\t" + toStr(p.cpu_proc) + "\t"
                    + toStr(p.mem) + "\t" + toStr(p.disk));
            ThreadUtil.sleep(3000);
        }
    }

    /**
     * Holds the type update last applied. It starts as NONE and is compared with each findType
     * result.
     */
    protected byte systype = SYSTYPE.NONE;
    protected ICounterTask sysmon = null;

    private void update() {
        byte thisType = ConfSysMon.findType();
        // Only a change of type replaces the task. An unchanged type keeps the current task and
        // any state it carries between samples.
        if (systype == thisType) {
            // not change
            return;
        }
        systype = thisType;
        switch (thisType) {
            case SYSTYPE.ECS:
                sysmon = new SystemECSTask();
                System.out.println("System CPU collected by 'ECS' task");
                break;
            case SYSTYPE.KUBE:
                sysmon = new SystemKubeTask();
                System.out.println("System CPU collected by 'KUBE' task");
                break;
            case SYSTYPE.LINUX:
                sysmon = new SystemLinuxTask();
                System.out.println("System CPU collected by 'LNUX /proc/stat'");
                break;
            case SYSTYPE.JMX:
                sysmon = new SystemJMXTask();
                System.out.println("System CPU collected by 'JMX' task");
                break;
            case SYSTYPE.SHELL:
                sysmon = new SystemShellTask();
                System.out.println("System CPU collected by 'Shell'");
                break;
            case SYSTYPE.SIGAR:
                sysmon = new SystemSigarTask();
                System.out.println("System CPU collected by 'Sigar'");
                break;
            // Any other type value falls back to the JMX task. The '(none)' in the message tells
            // this case apart from an explicit JMX setting.
            default:
                sysmon = new SystemJMXTask();
                System.out.println("System CPU collected by 'JMX' task(none)");
                break;
        }
    }

    private static String toStr(float f) {
        return FormatUtil.print(f, "#,##0.0#");
    }
}
