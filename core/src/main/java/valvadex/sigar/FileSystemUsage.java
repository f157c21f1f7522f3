package valvadex.sigar;

/**
 * Usage of one file system; usedPercent is a fraction.
 */
public class FileSystemUsage {
	public long avail;
	public double queue;
	public long readbytes;
	public long reads;
	public double serviceTime;
	public long writeBytes;
	public long writes;
	public long files;
	public long free;
	public long freeFiles;
	public long total;
	public long used;
	public double usedPercent;
}
