/*
 * Exposes host and process metrics through ISigar by reading them from one Sigar instance and
 * copying each result, field by field, into plain valvadex.sigar objects. A static initializer
 * builds that shared instance once, when the class loads. If construction throws, the instance
 * stays null and the failure text is kept for getError. Getters read the static instance directly,
 * so no call order is required, and isOk tells callers whether real values can come back. The
 * private toValvadex overloads hold the copying for types that are returned both singly and in
 * arrays.
 */
package valvadex.xtra.sigar;

import org.hyperic.sigar.ProcFd;
import org.hyperic.sigar.Sigar;

import valvadex.agent.proxy.ISigar;
import valvadex.sigar.Cpu;
import valvadex.sigar.CpuPerc;
import valvadex.sigar.FileSystem;
import valvadex.sigar.FileSystemUsage;
import valvadex.sigar.Mem;
import valvadex.sigar.NetInterfaceConfig;
import valvadex.sigar.NetInterfaceStat;
import valvadex.sigar.NetStat;
import valvadex.sigar.ProcCpu;
import valvadex.sigar.ProcMem;
import valvadex.sigar.Swap;

/**
 * Adapts the Sigar library to ISigar by copying each Sigar result into the matching valvadex.sigar
 * type. Every getter turns an Exception into null, or into 0 for the long getters. Errors are not
 * caught and still propagate.
 */
public class SigarMain implements ISigar {
	/**
	 * Shared by every SigarMain instance. When the static initializer failed it stays null, so
	 * each getter's call on it raises a NullPointerException that the getter's catch turns into
	 * null or 0.
	 */
	static Sigar _sigar_;
	/**
	 * Holds the toString of whatever construction threw, and stays null when construction
	 * succeeded.
	 */
	static String _error_;

	/**
	 * True only when the static initializer built a Sigar instance; when false, every getter can
	 * only return null or 0.
	 */
	public boolean isOk() {
		return _sigar_ != null;
	}

	public String getError() {
		return _error_;
	}

	static {
		// Throwable is caught rather than just Exception, so even an Error thrown while building
		// Sigar does not stop this class from loading; the failure is printed to standard output
		// and recorded instead.
		try {
			_sigar_ = new org.hyperic.sigar.Sigar();
		} catch (Throwable e) {
			_error_ = e.toString();
			System.out.println(e);
		}
	}

	/**
	 * Cache of this process's id, where 0 means it has not been read successfully yet.
	 */
	private long pid = 0;

	public long getPid() {
		// A nonzero cached value is returned at once, while a failed read returns 0 without
		// caching, so the next call tries again.
		if (pid != 0)
			return pid;
		try {
			return pid = _sigar_.getPid();
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * The parameter shadows the pid field, so this queries whichever process the caller names; a
	 * null ProcFd and an exception both give 0, so 0 cannot be told apart from a failed read.
	 */
	public long getProcFd(long pid) {
		try {
			ProcFd p = _sigar_.getProcFd(pid);
			return p == null ? 0 : p.getTotal();
		} catch (Exception e) {
			return 0;
		}
	}

	public valvadex.sigar.ProcCpu getProcCpu(long pid) {
		try {
			org.hyperic.sigar.ProcCpu cpu = _sigar_.getProcCpu(pid);
			ProcCpu w = new ProcCpu();

			w.percent = cpu.getPercent();
			w.sys = cpu.getSys();
			w.user = cpu.getUser();
			w.total = cpu.getTotal();
			return w;
		} catch (Exception e) {
			return null;
		}
	}

	public valvadex.sigar.ProcMem getProcMem(long pid) {
		try {
			org.hyperic.sigar.ProcMem mem = _sigar_.getProcMem(pid);
			ProcMem w = new ProcMem();
			w.majorFaults = mem.getMajorFaults();
			w.minorFaults = mem.getMinorFaults();
			w.pageFaults = mem.getPageFaults();
			w.resident = mem.getResident();
			w.share = mem.getShare();
			w.size = mem.getSize();
			return w;

		} catch (Exception e) {
			return null;
		}
	}

	public CpuPerc getCpuPerc() {
		try {
			return toValvadex(_sigar_.getCpuPerc());
		} catch (Exception e) {
			return null;
		}
	}

	public CpuPerc[] getCpuPercList() {
		try {
			// If any element is null or fails to copy, the catch discards the whole array and
			// returns null rather than a partial one.
			org.hyperic.sigar.CpuPerc list[] = _sigar_.getCpuPercList();
			CpuPerc[] out = new CpuPerc[list.length];
			for (int i = 0; i < list.length; i++) {
				out[i] = toValvadex(list[i]);
			}
			return out;
		} catch (Exception e) {
			return null;
		}
	}

	public Cpu getCpu() {
		try {
			return toValvadex(_sigar_.getCpu());
		} catch (Exception t) {
			return null;
		}
	}

	public Cpu[] getCpuList() {
		try {
			// The output keeps Sigar's order, with one Cpu per entry, and fails as a whole like
			// getCpuPercList.
			org.hyperic.sigar.Cpu[] _list = _sigar_.getCpuList();
			Cpu[] out = new Cpu[_list.length];
			for (int i = 0; i < out.length; i++) {
				out[i] = toValvadex(_list[i]);
			}
			return out;
		} catch (Exception t) {
			return null;
		}

	}

	/**
	 * Copies every time field of one Sigar Cpu into a new Cpu; a null argument throws
	 * NullPointerException, which the calling getter catches.
	 */
	private Cpu toValvadex(org.hyperic.sigar.Cpu cpu) {
		Cpu out = new Cpu();
		out.sys = cpu.getSys();
		out.user = cpu.getUser();
		out.idle = cpu.getIdle();
		out.nice = cpu.getNice();
		out.wait = cpu.getWait();
		out.irq = cpu.getIrq();
		out.softirq = cpu.getSoftIrq();
		out.total = cpu.getTotal();
		out.stolen = cpu.getStolen();
		return out;
	}

	private CpuPerc toValvadex(org.hyperic.sigar.CpuPerc cpuPerc) {
		CpuPerc w = new CpuPerc();
		// The total field takes Sigar's combined value, so its name differs from the source
		// getter.
		w.total = cpuPerc.getCombined();
		w.idle = cpuPerc.getIdle();
		w.sys = cpuPerc.getSys();
		w.user = cpuPerc.getUser();
		w.irq = cpuPerc.getIrq();
		w.nice = cpuPerc.getNice();
		w.softIrq = cpuPerc.getSoftIrq();
		w.stolen = cpuPerc.getStolen();
		w.wait = cpuPerc.getWait();
		return w;
	}

	@Override
	public Mem getMem() {
		try {
			// The percent fields are copied as Sigar reports them, not derived here from used and
			// total.
			org.hyperic.sigar.Mem mem = _sigar_.getMem();
			Mem w = new Mem();
			w.actualFree = mem.getActualFree();
			w.actualUsed = mem.getActualUsed();
			w.free = mem.getFree();
			w.freePercent = mem.getFreePercent();
			w.ram = mem.getRam();
			w.total = mem.getTotal();
			w.used = mem.getUsed();
			w.usedPercent = mem.getUsedPercent();
			return w;
		} catch (Exception t) {
			return null;
		}
	}

	@Override
	public NetStat getNetStat() {
		try {
			org.hyperic.sigar.NetStat net = _sigar_.getNetStat();
			NetStat w = new NetStat();
			w.allInboundTotal = net.getAllInboundTotal();
			w.allOutboundTotal = net.getAllOutboundTotal();
			// The remaining fields are TCP connection-state counts, each stored without the Tcp
			// prefix of its Sigar getter.
			w.established = net.getTcpEstablished();
			w.close = net.getTcpClose();
			w.closeWait = net.getTcpCloseWait();
			w.bound = net.getTcpBound();
			w.finWait1 = net.getTcpFinWait1();
			w.finWait2 = net.getTcpFinWait2();
			w.timeWait = net.getTcpTimeWait();
			return w;
		} catch (Exception t) {
			return null;
		}
	}

	@Override
	public Swap getSwap() {
		try {
			org.hyperic.sigar.Swap swap = _sigar_.getSwap();
			Swap w = new Swap();
			w.free = swap.getFree();
			w.pageIn = swap.getPageIn();
			w.pageOut = swap.getPageOut();
			w.total = swap.getTotal();
			w.used = swap.getUsed();
			return w;
		} catch (Exception t) {
			return null;
		}
	}

	@Override
	public FileSystem[] getFileSystemList() {
		try {
			org.hyperic.sigar.FileSystem[] fs = _sigar_.getFileSystemList();
			FileSystem[] out = new FileSystem[fs.length];

			for (int i = 0; i < out.length; i++) {
				out[i] = toValvadex(fs[i]);
			}
			return out;

		} catch (Exception t) {
			return null;
		}
	}

	/**
	 * Copies only the identifying fields, while space figures come separately from
	 * getFileSystemUsage for the string passed to it.
	 */
	private FileSystem toValvadex(org.hyperic.sigar.FileSystem fs) {
		FileSystem w = new FileSystem();
		w.devName = fs.getDevName();
		w.dirName = fs.getDirName();
		w.sysTypeName = fs.getSysTypeName();
		w.type = fs.getType();
		return w;
	}

	@Override
	public FileSystemUsage getFileSystemUsage(String dev) {
		try {
			org.hyperic.sigar.FileSystemUsage fs = _sigar_.getFileSystemUsage(dev);
			FileSystemUsage w = new FileSystemUsage();
			w.avail = fs.getAvail();
			// The disk I/O counters come from the getDisk getters under shorter names, and
			// usedPercent comes from getUsePercent.
			w.queue = fs.getDiskQueue();
			w.readbytes = fs.getDiskReadBytes();
			w.reads = fs.getDiskReads();
			w.serviceTime = fs.getDiskServiceTime();
			w.writeBytes = fs.getDiskWriteBytes();
			w.writes = fs.getDiskWrites();
			w.files = fs.getFiles();
			w.free = fs.getFree();
			w.freeFiles = fs.getFreeFiles();
			w.total = fs.getTotal();
			w.used = fs.getUsed();
			w.usedPercent = fs.getUsePercent();
			return w;
		} catch (Exception t) {
			return null;
		}
	}

	@Override
	public String[] getNetInterfaceList() {
		try {
			// Each returned name can be passed as the name argument of getNetInterfaceConfig and
			// getNetInterfaceStat.
			return _sigar_.getNetInterfaceList();
		} catch (Exception t) {
			return null;
		}
	}

	@Override
	public NetInterfaceConfig getNetInterfaceConfig(String name) {
		try {
			org.hyperic.sigar.NetInterfaceConfig ifc = _sigar_.getNetInterfaceConfig(name);
			NetInterfaceConfig w = new NetInterfaceConfig();
			w.name = ifc.getName();
			w.netmask = ifc.getNetmask();
			w.address = ifc.getAddress();
			w.broadcast = ifc.getBroadcast();
			w.description = ifc.getDescription();
			w.destination = ifc.getDestination();
			w.hwaddr = ifc.getHwaddr();
			w.metric = ifc.getMetric();
			w.type = ifc.getType();
			return w;
		} catch (Exception t) {
			return null;
		}
	}

	@Override
	public NetInterfaceStat getNetInterfaceStat(String name) {
		try {
			// Any failure for this name, including an absent Sigar instance, yields null, so
			// callers cannot tell the two cases apart.
			org.hyperic.sigar.NetInterfaceStat ifc = _sigar_.getNetInterfaceStat(name);
			NetInterfaceStat w = new NetInterfaceStat();
			w.rxBytes = ifc.getRxBytes();
			w.rxDropped = ifc.getRxDropped();
			w.rxErrors = ifc.getRxErrors();
			w.rxFrame = ifc.getRxFrame();
			w.rxOverruns = ifc.getRxOverruns();
			w.rxPackets = ifc.getRxPackets();
			w.txBytes = ifc.getTxBytes();
			w.txCarrier = ifc.getTxCarrier();
			w.txCollisions = ifc.getTxCollisions();
			w.txDropped = ifc.getTxDropped();
			w.txErrors = ifc.getTxErrors();
			w.txOverruns = ifc.getTxOverruns();
			w.txPackets = ifc.getTxPackets();
			return w;

		} catch (Exception t) {
			return null;
		}

	}
}
