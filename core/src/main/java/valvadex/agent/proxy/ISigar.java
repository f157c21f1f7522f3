/*
 * Declares the system and process readings that SigarFactory supplies, either from the sigar
 * extension or from a fallback whose every getter returns 0 or null.
 */
package valvadex.agent.proxy;

import valvadex.sigar.CpuPerc;
import valvadex.sigar.FileSystem;
import valvadex.sigar.FileSystemUsage;
import valvadex.sigar.Mem;
import valvadex.sigar.NetInterfaceConfig;
import valvadex.sigar.NetInterfaceStat;
import valvadex.sigar.NetStat;
import valvadex.sigar.ProcCpu;
import valvadex.sigar.Swap;

/**
 * System and process figures read through the Sigar library.
 */
public interface ISigar {
	/**
	 * False in SigarFactory's fallback, where every other reading is 0 or null, so check it before
	 * using them.
	 */
	public boolean isOk();

	public long getPid();

	public ProcCpu getProcCpu(long pid);

	public CpuPerc getCpuPerc();

	public Mem getMem();

	public NetStat getNetStat();

	public Swap getSwap();

	public FileSystem[] getFileSystemList();

	public FileSystemUsage getFileSystemUsage(String dev);

	public String[] getNetInterfaceList();

	public NetInterfaceConfig getNetInterfaceConfig(String name);

	public NetInterfaceStat getNetInterfaceStat(String name);
}
