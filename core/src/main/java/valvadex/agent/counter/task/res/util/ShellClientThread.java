package valvadex.agent.counter.task.res.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.util.ThreadNameUtil;

/**
 * Runs shell_perf_command (vmstat by default) and reads its output: a header line names the
 * columns and each following line of numbers updates the figures. vmstat's us, sy and id give
 * cpu_usr, cpu_sys and cpu (100 - id); a script may print the columns cpu, cpu_sys, cpu_usr,
 * cpu_proc, mem, swap and disk itself. The command is started again when it ends or changes.
 */
public class ShellClientThread extends Thread {
	public static boolean pluginOk;
	public static float cpu, cpu_sys, cpu_usr, cpu_proc, mem, swap, disk;

	private static ShellClientThread instance;

	public static synchronized ShellClientThread getInstance() {
		if (instance == null) {
			instance = new ShellClientThread();
			instance.setDaemon(true);
			instance.start();
			ThreadNameUtil.valvadex(instance);
		}
		return instance;
	}

	public void run() {
		while (true) {
			String cmd = ConfSysMon.shell_perf_command;
			Process proc = null;
			try {
				proc = Runtime.getRuntime().exec(cmd.trim().split("\\s+"));
				BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream()));
				String[] head = null;
				for (String line = in.readLine(); line != null && cmd.equals(ConfSysMon.shell_perf_command); line = in.readLine()) {
					String[] f = line.trim().split("\\s+");
					if (f.length == 0 || f[0].length() == 0)
						continue;
					if (!Character.isDigit(f[0].charAt(0)) && f[0].charAt(0) != '-')
						head = f;
					else if (head != null && head.length == f.length)
						update(head, f);
				}
			} catch (Throwable t) {
				Logger.println("A310", 10, "shell_perf_command " + cmd + " " + t);
			} finally {
				if (proc != null)
					proc.destroy();
			}
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
			}
		}
	}

	private static void update(String[] head, String[] f) {
		for (int i = 0; i < head.length; i++) {
			float v = Float.parseFloat(f[i]);
			String h = head[i];
			if (h.equals("cpu"))
				cpu = v;
			else if (h.equals("id"))
				cpu = 100 - v;
			else if (h.equals("cpu_sys") || h.equals("sy"))
				cpu_sys = v;
			else if (h.equals("cpu_usr") || h.equals("us"))
				cpu_usr = v;
			else if (h.equals("cpu_proc"))
				cpu_proc = v;
			else if (h.equals("mem"))
				mem = v;
			else if (h.equals("swap"))
				swap = v;
			else if (h.equals("disk"))
				disk = v;
		}
		pluginOk = true;
	}
}
