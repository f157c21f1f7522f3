/*
 * Chooses how users are identified (none, IP, cookie, header or JSESSIONID) from a Configure and
 * stores the choice and its keys in static fields. trace_user_enabled=false overrides everything.
 * A recognised trace_user_method value is used next. Otherwise older keys decide. When the method
 * changes, a readable note is left in log for other code to print.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.util.StringUtil;

public class ConfUser {
    public static final int NONE = 0;
    public static final int IP = 1;
    public static final int COOKIE = 2;
    public static final int HEADER = 3;
    public static final int JSESSION = 4;
    public static int trace_user_method = IP;
    public static String trace_user_jsession_key = "JSESSIONID";
    public static String trace_user_header_key = "token";
    public static int trace_user_cookie_limit = 4000;    
    public static String trace_user_cookie_domain = "";
    public static boolean _has_user_domain = false;
    public static String log = null;
    
    public static void apply(Configure conf) {
        trace_user_jsession_key = conf.getValue("trace_user_jsession_key", "JSESSIONID");
        // When unset, the header key becomes "valvadex", not the initializer's "token".
        trace_user_header_key = conf.getValue("trace_user_header_key", "valvadex");
        
        // The method from before this call, kept so only a real change produces a log message.
        int old = trace_user_method;
        
        // Disabling user tracing forces NONE even if trace_user_method is set.
        if (conf.getBoolean("trace_user_enabled", true) == false) {
            trace_user_method = NONE;
        } else {
            // Matching ignores case. An empty or unrecognised value falls through to the older
            // keys below.
            String t = conf.getValue("trace_user_method", "");
            if ("ip".equalsIgnoreCase(t)) { trace_user_method = IP;}
            else if ("cookie".equalsIgnoreCase(t)) { trace_user_method = COOKIE;}
            else if ("header".equalsIgnoreCase(t)) { trace_user_method = HEADER;}
            else if ("jsession".equalsIgnoreCase(t)) { trace_user_method = JSESSION;}
            else if ("none".equalsIgnoreCase(t)) { trace_user_method = NONE;}
            
            //하위 호환성 지원
            else {
                // trace_user_using_ip defaults to true, so an unset method ends up as IP.
                // Otherwise a non-empty user_header_ticket selects HEADER and replaces the header
                // key, and the last fallback is COOKIE.
                if (conf.getBoolean("trace_user_using_ip", true)) { trace_user_method = IP; }
                else {
                    String ticket = conf.getValue("user_header_ticket", "");
                    if(StringUtil.isNotEmpty(ticket)) {
                        trace_user_method = HEADER;
                        trace_user_header_key = ticket;
                    } else {
                        trace_user_method = COOKIE;
                    }
                }
            }
            
            
        }
        // log is only assigned here and never cleared, so it keeps the last change message when
        // later calls change nothing.
        if (old != trace_user_method) {
            log = "trace_user_method=" + toString(trace_user_method);
        }
        
        trace_user_cookie_limit = conf.getInt("trace_user_cookie_limit", 4000);        
        // trace_user_cookie_domain is read first, then trace_user_domain, then the empty string.
        // _has_user_domain is true only for a non-empty result.
        trace_user_cookie_domain = conf.getValue("trace_user_cookie_domain", conf.getValue("trace_user_domain",""));
        _has_user_domain = StringUtil.isNotEmpty(trace_user_cookie_domain);
    }
    
    /**
     * Turns a method constant back into the keyword accepted by trace_user_method, and returns
     * "unknown" for other values.
     */
    private static String toString(int m) {
        switch(m) {
        case NONE: return "none";
        case IP: return "ip";
        case COOKIE: return "cookie";
        case HEADER: return "header";
        case JSESSION: return "jsession";
        default:
            return "unknown";
        }
    }
}
