package valvadex.agent.net;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.control.ds.ConnPoolStatusProxy;
import valvadex.agent.counter.meter.ActiveStackDump;
import valvadex.agent.counter.meter.BlockingDetect;
import valvadex.agent.counter.meter.ThreadDump;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.util.HomeUtil;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.value.BlobValue;
import valvadex.lang.value.BooleanValue;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.TextValue;
import valvadex.lang.value.Value;

/**
 * Answers the collector's requests, which TcpSession reads. A request is a ParamPack whose param
 * names it under "request" beside its arguments; the answer, sent with DataPackSender.sendResponse,
 * is a ParamPack of the same id whose param holds "request" and "result" (none for a trigger), or
 * "error" for an unknown or failed request. The requests, with their arguments:
 * configure; thread_dump; dump_files; dump_read file; active_stack; blocking_list filter;
 * pool_status context name key; agent_jars; agent_jar_save file pos data; agent_jar_done file
 * size crc32; agent_jar_delete file.
 */
public class RequestHandler {
	public static void answer(ParamPack req) {
		String name = text(req.param, "request");
		ParamPack p = new ParamPack();
		p.id = req.id;
		p.param.put("request", name);
		try {
			Value v = result(name, req.param);
			if (v != null)
				p.param.put("result", v);
		} catch (Throwable t) {
			Logger.println("A320", 10, "request " + name + " " + t);
			p.param.put("error", t.toString());
		}
		DataPackSender.sendResponse(p);
	}

	private static Value result(String name, MapValue a) {
		if ("configure".equals(name))
			return Configure.getInstance().getKeyValueInfo();
		if ("thread_dump".equals(name)) {
			ThreadDump.trigger();
			return null;
		}
		if ("dump_files".equals(name))
			return ThreadDump.getDumpFiles();
		if ("dump_read".equals(name)) {
			String s = ThreadDump.read(text(a, "file"));
			return s == null ? null : new TextValue(s);
		}
		if ("active_stack".equals(name)) {
			ActiveStackDump.getInstance().process();
			return null;
		}
		if ("blocking_list".equals(name))
			return BlockingDetect.getInstance().getList(text(a, "filter"));
		if ("pool_status".equals(name))
			return ConnPoolStatusProxy.getDataSourceInfo(text(a, "context"), text(a, "name"), text(a, "key"));
		if ("agent_jars".equals(name)) {
			ListValue l = new ListValue();
			for (String f : HomeUtil.getTraceJarFiles())
				l.add(f);
			return l;
		}
		if ("agent_jar_save".equals(name)) {
			HomeUtil.save(text(a, "file"), a.getLong("pos"), ((BlobValue) a.get("data")).value);
			return null;
		}
		if ("agent_jar_done".equals(name)) {
			HomeUtil.done(text(a, "file"), a.getLong("size"), (int) a.getLong("crc32"));
			return null;
		}
		if ("agent_jar_delete".equals(name))
			return new BooleanValue(HomeUtil.delete(text(a, "file")));
		throw new IllegalArgumentException("unknown request " + name);
	}

	private static String text(MapValue m, String key) {
		Value v = m.get(key);
		return v == null ? null : v.toString();
	}
}
