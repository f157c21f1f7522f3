/*
 * Loads throttling and blocking settings from a Configure: limits, target and passing URLs,
 * blocking lists and detection parameters. It also chooses how rejected and blocked requests are
 * answered. The rejected response is settled first, and its forward URL and HTML file name become
 * the defaults for the blocked response. loadHtml reads response pages relative to the agent home
 * directory and reuses the already loaded HTML object when the file has not changed.
 */
package valvadex.agent.conf;

import java.io.File;

import valvadex.agent.Configure;
import valvadex.util.FileUtil;
import valvadex.util.IntSet;
import valvadex.util.StringLinkedSet;
import valvadex.util.StringUtil;

public class ConfThrottle {

    /**
     * Response modes stored in throttle_rejected_mode and throttle_blocked_mode: plain message
     * text, HTML file contents, or a forward URL.
     */
    public static final int NOTICE_MESSAGE = 0;
    public static final int NOTICE_HTML = 1;
    public static final int NOTICE_FORWARD = 2;

    /**
     * A loaded response page: the file name as configured, the file's modification time when read,
     * and its text. contents stays null if the read returned nothing.
     */
    public static class HTML {
        public String name;
        public long modified;
        public String contents;

        public HTML(String path, long modified) {
            this.name = path;
            this.modified = modified;
        }
    }

    public static boolean throttle_enabled = false;
    public static int throttle_limit = 10000;
    public static IntSet throttle_target_urls = new IntSet();
    public static String throttle_passing_url = "";
    public static String throttle_passing_url_prefix = "";

    public static String throttle_blocking_url = "";
    public static String throttle_blocking_ip = "";
    public static String throttle_blocking_ignore_domain = "";
    public static String throttle_blocking_ignore_context = "";

    public static int throttle_rejected_mode = NOTICE_MESSAGE;
    public static String throttle_rejected_message = "too many request!!";
    public static String throttle_rejected_forward = "";
    public static HTML throttle_rejected_html = null;

    public static int throttle_blocked_mode = NOTICE_MESSAGE;
    public static String throttle_blocked_message = "request blocked!!";
    public static String throttle_blocked_forward = "";
    public static HTML throttle_blocked_html = null;

    public static boolean blocking_detect_enabled = false;
    public static int blocking_detect_time = 10000;
    public static int blocking_detect_count = 500;
    public static String blocking_detect_file = "blocking.dat";

    public static String throttle_play2reject_classes = "";
    public static String throttle_play2reject_supers = "";
    public static String throttle_play2reject_interfaces = "";
    public static StringLinkedSet throttle_play2reject_ignore_methods = new StringLinkedSet();
    public static String throttle_rejected_forward_param = "";
    public static String throttle_rejected_html_content_type = "text/html";

    public static boolean reject_event_enabled = false;
    public static long reject_event_interval = 30000L;

    public static void apply(Configure conf) {

        // throttle , block
        throttle_enabled = conf.getBoolean("throttle_enabled", false);
        throttle_blocking_url = conf.getValue("throttle_blocking_url", "");
        throttle_blocking_ip = conf.getValue("throttle_blocking_ip", "");
        throttle_blocking_ignore_context = conf.getValue("throttle_blocking_ignore_context", "");
        throttle_blocking_ignore_domain = conf.getValue("throttle_blocking_ignore_domain", "");

        throttle_limit = conf.getInt("throttle_limit", 10000);
        throttle_target_urls = conf.getStringHashSet("throttle_target_urls", "", ",");
        throttle_passing_url = conf.getValue("throttle_passing_url", "");
        throttle_passing_url_prefix = conf.getValue("throttle_passing_url_prefix", "");

        throttle_rejected_message = conf.getValue("throttle_rejected_message", "too many request!!");
        throttle_rejected_forward = conf.getValue("throttle_rejected_forward", "");
        // The previous HTML object is passed in so an unchanged file is not read again on every
        // apply.
        throttle_rejected_html = loadHtml(throttle_rejected_html, conf.getValue("throttle_rejected_html"));

        String def_forward = "";
        String def_html = null;
        String def_html_type = "text/html";
        // Priority is forward URL, then an HTML page with non-empty contents, then the message.
        // For example, with no forward and an existing "reject.json" that has text, the mode is
        // NOTICE_HTML, def_html is "reject.json" and the default content type becomes
        // "application/json".
        if (StringUtil.isNotEmpty(throttle_rejected_forward)) {
            throttle_rejected_mode = NOTICE_FORWARD;
            def_forward = throttle_rejected_forward;
        } else if (throttle_rejected_html != null && StringUtil.isNotEmpty(throttle_rejected_html.contents)) {
            throttle_rejected_mode = NOTICE_HTML;
            def_html = throttle_rejected_html.name;
            if (def_html != null && def_html.endsWith(".json")) {
                def_html_type = "application/json";
            }
        } else {
            throttle_rejected_mode = NOTICE_MESSAGE;
        }

        throttle_rejected_forward_param = conf.getValue("throttle_rejected_forward_param", "");
        // An explicit key overrides the type derived from the file extension.
        throttle_rejected_html_content_type = conf.getValue("throttle_rejected_html_content_type", def_html_type);

        throttle_blocked_message = conf.getValue("throttle_blocked_message", "request blocked!!");
        // The blocked forward and HTML keys default to the rejected ones, so configuring only the
        // rejected page covers both cases.
        throttle_blocked_forward = conf.getValue("throttle_blocked_forward", def_forward);
        throttle_blocked_html = loadHtml(throttle_blocked_html, conf.getValue("throttle_blocked_html", def_html));
        // Same priority as for rejection, applied to the blocked response.
        if (StringUtil.isNotEmpty(throttle_blocked_forward)) {
            throttle_blocked_mode = NOTICE_FORWARD;
        } else if (throttle_blocked_html != null && StringUtil.isNotEmpty(throttle_blocked_html.contents)) {
            throttle_blocked_mode = NOTICE_HTML;
        } else {
            throttle_blocked_mode = NOTICE_MESSAGE;
        }

        blocking_detect_enabled = conf.getBoolean("blocking_detect_enabled", false);
        blocking_detect_time = conf.getInt("blocking_detect_time", 10000);
        blocking_detect_count = conf.getInt("blocking_detect_count", 500);
        blocking_detect_file = conf.getValue("blocking_detect_file", "blocking.dat");

        throttle_play2reject_classes = conf.getValue("throttle_play2reject_classes", "");
        throttle_play2reject_supers = conf.getValue("throttle_play2reject_supers", "");
        throttle_play2reject_interfaces = conf.getValue("throttle_play2reject_interfaces", "");
        // Comma-separated method names kept as a StringLinkedSet, empty when the key is unset.
        throttle_play2reject_ignore_methods = conf.getStringSet("throttle_play2reject_ignore_methods", "", ",");

        reject_event_interval = conf.getLong("reject_event_interval", 30000L);
        reject_event_enabled = conf.getBoolean("reject_event_enabled", false);
    }

    /**
     * Returns null for a null name or a file missing under the home directory. It returns old
     * unchanged when the name matches and old.modified is at least the file's current modification
     * time. Otherwise it rereads the whole file.
     */
    private static HTML loadHtml(HTML old, String fname) {
        if (fname == null)
            return null;
        File file = new File(Configure.getHomeDir(), fname);
        if (file.exists() == false)
            return null;
        if (old != null) {
            if (old.name.equals(fname) && old.modified >= file.lastModified())
                return old;
        }
        HTML html = new HTML(fname, file.lastModified());
        byte[] contents = FileUtil.readAll(file);
        if (contents != null) {
            // new String(byte[]) decodes with the platform default charset.
            html.contents = new String(contents);
        }
        return html;
    }

}
