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
 * Makes the Sigar reader of the extension jar sigar under the system class loader,
 * which must see the Sigar library; when it can't be loaded, one that is not ok and reads
 * nothing.
 */
public class SigarFactory {
	public static ISigar create() {
		Object o = ExtLoader.create("sigar", "valvadex.xtra.sigar.SigarMain",
				ClassLoader.getSystemClassLoader());
		return o instanceof ISigar ? (ISigar) o : new ISigar() {
			public boolean isOk() {
				return false;
			}

			public long getPid() {
				return 0;
			}

			public ProcCpu getProcCpu(long pid) {
				return null;
			}

			public CpuPerc getCpuPerc() {
				return null;
			}

			public Mem getMem() {
				return null;
			}

			public NetStat getNetStat() {
				return null;
			}

			public Swap getSwap() {
				return null;
			}

			public FileSystem[] getFileSystemList() {
				return null;
			}

			public FileSystemUsage getFileSystemUsage(String dev) {
				return null;
			}

			public String[] getNetInterfaceList() {
				return null;
			}

			public NetInterfaceConfig getNetInterfaceConfig(String name) {
				return null;
			}

			public NetInterfaceStat getNetInterfaceStat(String name) {
				return null;
			}
		};
	}
}
