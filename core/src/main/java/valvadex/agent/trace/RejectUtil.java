package valvadex.agent.trace;

import java.net.URLEncoder;

import valvadex.agent.conf.ConfThrottle;

/**
 * Builds the address a rejected request is forwarded to. With throttle_rejected_forward_param
 * set, the rejected URL is added to it under that parameter name.
 */
public class RejectUtil {
	public static String getRejectUrl(String forward, TraceContext ctx) {
		String param = ConfThrottle.throttle_rejected_forward_param;
		if (param == null || param.length() == 0 || ctx == null || ctx.service_name == null)
			return forward;
		try {
			return forward + (forward.indexOf('?') < 0 ? "?" : "&") + param + "="
					+ URLEncoder.encode(ctx.service_name, "UTF-8");
		} catch (Exception e) {
			return forward;
		}
	}
}
