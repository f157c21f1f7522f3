package valvadex.perfx.java;

import valvadex.agent.Configure;
import valvadex.agent.SecurityMaster;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.StringUtil;

/**
 * The agent tags of the PerfX packs.
 */
public class PerfXJava {
	private static Configure conf = Configure.getInstance();

	/**
	 * Tags okind and onode when they are named, and always oname.
	 */
	public static void setTagAgentInfo(TagCountPack p) {
		if (StringUtil.isNotEmpty(conf.OKIND_NAME))
			p.putTag("okind", conf.OKIND_NAME);
		if (StringUtil.isNotEmpty(conf.ONODE_NAME))
			p.putTag("onode", conf.ONODE_NAME);
		p.putTag("oname", SecurityMaster.getInstance().ONAME);
	}
}
