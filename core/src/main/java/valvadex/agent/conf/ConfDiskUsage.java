/*
 * Reads the disk-usage monitoring settings from a Configure into static fields. When default mode
 * is off, it also builds the id-to-path map from numbered keys. The enabled flag can be forced off
 * when majorVersion is below 51, or when no numbered paths are configured.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;
import valvadex.util.SystemUtil;

public class ConfDiskUsage {
	//System Monitor Config
	public static boolean diskusage_enabled = false;
	public static long diskusage_interval = 300000;
	public static boolean diskusage_default_enabled = false;
	public static StringKeyLinkedMap<String> diskusage_path = new StringKeyLinkedMap<String>();

	public static boolean diskusage_debug_enabled = false;

	public static void apply(Configure conf) {
		//System Monitor Config
		diskusage_enabled = conf.getBoolean("diskusage_enabled", false);
		diskusage_interval = conf.getLong("diskusage_interval", 300000);
		// The interval has a floor of 2000, so a configured 500 becomes 2000.
		if (diskusage_interval < 2000) {
			diskusage_interval = 2000;
		}
		// This early return leaves the debug flag, the default flag and the path map at their
		// previous values.
		if(SystemUtil.majorVersion<51){
			diskusage_enabled=false;
			return;
		}
		diskusage_debug_enabled = conf.getBoolean("diskusage_debug_enabled", false);
		diskusage_default_enabled = conf.getBoolean("diskusage_default_enabled", false);

		if (diskusage_default_enabled) {
			// Default mode drops every explicitly configured path.
			diskusage_path.clear();
		} else {
			// The count drives which keys are read: a count of 2 reads diskusage_0_id/_path and
			// diskusage_1_id/_path.
			int c = conf.getInt("diskusage_count", 0);
			if (c > 0) {
				StringKeyLinkedMap<String> tmp = new StringKeyLinkedMap<String>();
				for (int i = 0; i < c; i++) {
					String id = conf.getValue("diskusage_" + i + "_id");
					// An entry with an empty id is skipped, so its path is never read.
					if (StringUtil.isEmpty(id))
						continue;
					String path = conf.getValue("diskusage_" + i + "_path");
					tmp.put(id, path);
				}
				// The map is built apart and then swapped in whole, so readers see either the old
				// map or the complete new one.
				diskusage_path = tmp;
			} else {
				// With no count, monitoring is turned off and the previous path map is kept.
				diskusage_enabled = false;
			}
		}
	}
}
