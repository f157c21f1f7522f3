/*
 * Traces one transaction per request or named task and reports it when it ends. startHttpTx builds
 * a TraceContext for an incoming request, registers it with TraceContextManager, fills it from the
 * URI and headers, and wraps it in a TxStat. reject can answer and close that transaction early
 * when throttling applies, and endHttpTx closes it, picks an error, builds a TxRecord and sends it
 * in a ProfilePack. startTx and endTx do the same for named non-HTTP work, while startChild and
 * endChild give a worker thread its own context and merge its steps back into the parent. The
 * closed flag makes each end run once, and the shared REJECT instance is compared by identity to
 * mark rejected transactions.
 */
package valvadex.agent.api.trace;

import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.ParamSecurity;
import valvadex.agent.SecurityMaster;
import valvadex.agent.boot.ServiceURLPatternDetector;
import valvadex.agent.boot.ServiceURLPrefixDetector;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfThrottle;
import valvadex.agent.counter.meter.MeterService;
import valvadex.agent.data.DataProfileAgent;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.plugin.PluginAppServiceEnd;
import valvadex.agent.plugin.PluginHttpServiceEnd;
import valvadex.agent.plugin.PluginHttpServiceStart;
import valvadex.agent.stat.StatError;
import valvadex.agent.trace.Alert;
import valvadex.agent.trace.RejectUtil;
import valvadex.agent.trace.Throttle;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.TraceHttpc;
import valvadex.agent.trace.TraceMain;
import valvadex.error.CUSTOM_LEAK;
import valvadex.error.REQUEST_REJECT;
import valvadex.error.STATUS_ERROR;
import valvadex.io.DataInputX;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.ref.BYTE;
import valvadex.lang.service.TxRecord;
import valvadex.lang.service.WebMethod;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.MethodStepX;
import valvadex.lang.step.SecureMsgStep;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.IPUtil;
import valvadex.util.IntSet;
import valvadex.util.KeyGen;
import valvadex.util.StringUtil;
import valvadex.util.SysJMX;

public class TxTrace {
    /**
     * Captured once when the class loads and shared by every static method here; endHttpTx fetches
     * the instance again into a local variable.
     */
    protected static Configure conf = Configure.getInstance();

    /**
     * Renames the transaction bound to the calling thread. The hash is recomputed with the name
     * because the end methods report service_hash, not the name. A null name or a thread with no
     * context changes nothing.
     */
    public void service(String name) {
        if (name == null)
            return;
        TraceContext ctx = TraceContextManager.getLocalContext();
        if (ctx != null) {
            ctx.service_hash = HashUtil.hash(name);
            ctx.service_name = name;
        }
    }

    /**
     * Returns null when tracing is disabled or setup throws. endHttpTx accepts that null and then
     * only attaches the throwable to whatever context the thread holds. The CPU and allocation
     * readings are baselines: the end methods report the difference and treat a baseline of 0 as
     * not measured.
     */
    public static TxStat startHttpTx(Request req, Response res) {
        if (conf.transaction_enabled == false)
            return null;
        try {
            TraceContext ctx = new TraceContext(conf._profile_collecting_mode);
            ctx.thread = Thread.currentThread();
            ctx.txid = KeyGen.next();
            ctx.resetStartTime();
            if (conf.trace_cpu_endpoint_enabled) {
                ctx.start_cpu = SysJMX.getCurrentThreadCPU();
            }
            if (conf.trace_malloc_endpoint_enabled) {
                ctx.start_malloc = SysJMX.getCurrentThreadAllocBytes();
            }
            // Registered before the request is inspected, so static-content contexts are
            // registered too; endHttpTx releases those through endAsync without reporting them.
            TraceContextManager.startAsync(ctx);
            startHttpReal(ctx, req, res);
            // The name can still be null here when getRequestURI throws, because that call sits
            // outside setServiceNameFromURI's try and the exception is swallowed by startHttpReal.
            if (ctx.service_name == null) {
                ctx.service_name = "Non-URI";

            }
            TxStat stat = new TxStat(ctx, req, res);
            // Start plugins run only for requests that will be reported, matching endHttpTx, which
            // skips end plugins for static contents.
            if (ctx.isStaticContents == false) {
                PluginHttpServiceStart.process(ctx, req, res);
            }
            return stat;
        } catch (Throwable t) {
            Logger.println("A118", 10, "fail to deploy ", t);
        }
        return null;
    }

    /**
     * The arrival count is incremented for every request, including ignored and static ones,
     * because startHttpReal bumps it before any early return.
     */
    private static MeterService meter = MeterService.getInstance();

    /**
     * The name and hash are set first because every later check uses them. Each ignore rule
     * returns early with isStaticContents set, which leaves all HTTP fields unset and makes
     * endHttpTx only release the context. Any throwable is logged, and the context is kept with
     * whatever was filled in so far.
     */
    private static void startHttpReal(TraceContext ctx, Request request, Response response) {
        try {
            meter.arrival++;
            setServiceNameFromURI(ctx, request);
            ctx.service_hash = HashUtil.hash(ctx.service_name);

            // Matched against the hash of the normalized name, so an entry has to name the
            // normalized URL rather than the raw one.
            if (conf.trace_ignore_url_set.contains(ctx.service_hash)) {
                ctx.isStaticContents = true;
                return;
            }

            if (conf._is_trace_ignore_url_prefix) {
                if (ctx.service_name.startsWith(conf.trace_ignore_url_prefix)) {
                    ctx.isStaticContents = true;
                    return;
                }
            }
            ctx.isStaticContents = TraceMain.isStaticContents(ctx.service_name);
            if (ctx.isStaticContents)
                return;

            ctx.http_url = request.getRequestURL();
            ctx.http_method = request.getMethod();
            ctx.http_query = request.getQueryString();
            ctx.http_content_type = request.getContentType();

            ctx.http_host = request.getHeader("host");
            if (ctx.http_host != null) {
                ctx.http_host_hash = HashUtil.hash(ctx.http_host);
                DataTextAgent.HTTP_DOMAIN.add(ctx.http_host_hash, ctx.http_host);
            }
            // origin_url is non-null only when normalization changed the URI. The message text
            // hash is computed once and cached in origin_url_hash, where 0 means not yet computed.
            if (ctx.origin_url != null && conf.profile_origin_url_enabled) {
                MessageStep m = new MessageStep();
                if (origin_url_hash == 0) {
                    origin_url_hash = HashUtil.hash("OriginURL");
                    DataTextAgent.MESSAGE.add(origin_url_hash, "OriginURL");
                }
                m.hash = origin_url_hash;
                m.desc = ctx.origin_url;
                ctx.profile.add(m);
            }

            // The address string, taken from the configured header or the socket, is turned into
            // bytes and read as an int from offset 0.
            ctx.remoteIp = DataInputX.toInt(IPUtil.toBytes(getRemoteAddr(request)), 0);
            ctx.userToken = request.getUserToken();
            // The encoding is set here at start, before endHttpTx reads parameters through doDump
            // and addServiceName.
            if (conf._has_request_encoding)
                request.setCharacterEncoding(conf.http_request_encoding);

            // Only the hash is kept on the context; the full text goes to the referer text table
            // under that hash.
            if (conf.trace_referer_enabled) {
                String referer = request.getHeader("referer");
                if (referer != null) {
                    ctx.referer = HashUtil.hash(referer);
                    DataTextAgent.REFERER.add(ctx.referer, referer);
                }
            }

            // Kept both as a hash for the TxRecord and as the raw string on the context.
            String userAgent = request.getHeader("User-Agent");
            if (userAgent != null) {
                ctx.userAgent = HashUtil.hash(userAgent);
                ctx.userAgentString = userAgent;
                DataTextAgent.USERAGENT.add(ctx.userAgent, userAgent);
            }
            if (ConfMTrace.mtrace_enabled) {
                mtrace(ctx, request);
            }
            // Despite the name, the prefix is matched anywhere in the service name: "/api" matches
            // "/v1/api/x". A null setting dumps headers for every service.
            if (conf.profile_http_header_enabled) {
                if (conf.profile_http_header_url_prefix == null
                        || ctx.service_name.indexOf(conf.profile_http_header_url_prefix) >= 0) {
                    traceHttpHeader(ctx, request);
                }
            }
        } catch (Throwable e) {
            Logger.println("A138", 10, e);
        }
    }

    /**
     * Builds one message step holding "key=value" lines, each value cut by StringUtil.limiting at
     * 1024. The start time is the elapsed time at the moment of capture. The split on ignore-key
     * count only avoids the lookup when no keys are configured.
     */
    private static void traceHttpHeader(TraceContext ctx, Request request) {
        Enumeration en = request.getHeaderNames();
        if (en == null)
            return;

        int start_time = ctx.getElapsedTime();
        int hash = HashUtil.hash("HTTP-HEADERS");

        DataTextAgent.MESSAGE.add(hash, "HTTP-HEADERS");
        MessageStep step = new MessageStep();
        step.hash = hash;
        step.start_time = start_time;
        StringBuilder vb = new StringBuilder();
        String key;
        if (conf.profile_http_header_ignore_keys.size() == 0) {
            while (en.hasMoreElements()) {
                key = (String) en.nextElement();
                vb.append(key).append("=").append(StringUtil.limiting(request.getHeader(key), 1024)).append("\n");
            }
        } else {
            while (en.hasMoreElements()) {
                key = (String) en.nextElement();
                if (!conf.profile_http_header_ignore_keys.hasKey(key)) {
                    vb.append(key).append("=").append(StringUtil.limiting(request.getHeader(key), 1024)).append("\n");
                }
            }
        }

        step.desc = vb.toString();
        ctx.profile.add(step);
    }

    private static int origin_url_hash = 0;

    private static void mtrace(TraceContext ctx, Request request) {
        String val;
        // The caller and spec headers are read only when the caller-POID header is present; the
        // custom header below is checked on its own.
        String poid = request.getHeader(ConfMTrace._trace_mtrace_poid_key);
        if (poid != null) {
            ctx.setCallerPOID(poid);

            String mstt = request.getHeader(ConfMTrace._trace_mtrace_caller_key);
            if (mstt != null) {
                ctx.setTransferMTID_CALLERTX(mstt);
            }
            if (ConfMTrace.stat_mtrace_enabled) {
                val = request.getHeader(ConfMTrace._trace_mtrace_spec_key1);
                if (val != null && val.length() > 0) {
                    ctx.setTransferSPEC_URL1(val);
                }
            }
        }

        // Runs before the all-transactions branch, so an ID set by customTrace counts as already
        // present when that branch tests ctx.mtid.
        if (ConfMTrace._custom_trace_header_enabled) {
            String custid = request.getHeader(ConfMTrace.custum_trace_header_key);
            if (custid != null) {
                ctx.customTrace(custid);
            }
        }
        // 모든 트랜젝션 mtid 설정하기
        if (ConfMTrace.mtrace_alltx_enabled && ctx.mtid == 0) {
            ctx.mtid = KeyGen.next();
            ctx.mtid_build_checked = true;
        }
    }

    /**
     * Text after the first ';' is dropped, so "/a/b;jsessionid=1" becomes "/a/b". A ';' at index 0
     * is kept because x must be greater than 0.
     */
    private static void setServiceNameFromURI(TraceContext ctx, Request request) {
        String uri = request.getRequestURI();
        try {

            if (uri == null) {
                ctx.service_name = "no-url";
            } else {
                int x = uri.indexOf(';');
                if (x > 0) {
                    uri = uri.substring(0, x);
                }
                // The prefix detector runs first, and the pattern detector runs only when it
                // returned the very same String instance. The reference comparisons rely on the
                // detectors returning the input unchanged when nothing matched. Any other instance
                // is taken as a rewrite, and the raw URI is saved as origin_url.
                if (conf.trace_normalize_enabled) {
                    ctx.service_name = ServiceURLPrefixDetector.normalize(uri);
                    if (ctx.service_name == uri) {
                        ctx.service_name = ServiceURLPatternDetector.normalize(uri);
                    }
                    if (ctx.service_name != uri) {
                        ctx.origin_url = uri;
                    }
                } else {
                    ctx.service_name = uri;
                }
            }
        } catch (Throwable t) {
            // On failure the name falls back to the URI as cut at ';', because uri was reassigned
            // before normalizing.
            ctx.service_name = uri;
        }

    }

    private static String getRemoteAddr(Request request) {
        try {
            if (conf.has_client_ip_header_key) {
                String addr = request.getHeader(conf.trace_http_client_ip_header_key);
                return addr != null ? addr : request.getRemoteAddr();
            }
            return request.getRemoteAddr();
        } catch (Throwable t) {
            return "0.0.0.0";
        }
    }

    /**
     * A null stat means startHttpTx produced nothing. The throwable is then attached to the
     * thread's context only when no error code is set yet, and nothing is reported. Otherwise
     * closed guards the rest: reject calls this with REJECT, and the caller's later call returns
     * here without reporting twice.
     */
    public static void endHttpTx(TxStat stat, Throwable thro) {
        try {

            if (stat == null) {
                if (thro == null)
                    return;

                try {
                    TraceContext ctx = TraceContextManager.getLocalContext();
                    if (ctx != null && ctx.error == 0) {
                        ctx.exception = thro;
                        if (conf.profile_exception_stack) {
                            ctx.profile(thro);
                        }
                    }
                } catch (Throwable e) {
                }
                return;
            }

            TraceContext ctx = stat.ctx;
            if (ctx == null)
                return;
            if (ctx.closed)
                return;
            ctx.closed = true;
            if (ctx.isStaticContents) {
                TraceContextManager.endAsync(ctx.tx_threading_id);
                return;
            }

            // The status is read before parameters are dumped so the value is final for error
            // classification.
            ctx.status = stat.response.getStatus();

            Configure conf = Configure.getInstance();
            if (conf.profile_http_parameter_enabled) {
                // Same anywhere-in-name match as the header prefix. A configured key list limits
                // the dump to those parameters, and otherwise every parameter is written.
                if (conf.profile_http_parameter_url_prefix == null
                        || ctx.service_name.indexOf(conf.profile_http_parameter_url_prefix) >= 0) {
                    if (conf.profile_http_parameter_keys != null) {
                        doDump(stat.request, ctx, conf.profile_http_parameter_keys);
                    } else {
                        doDump(stat.request, ctx);
                    }
                }
            }
            // Runs after the dump and before SERVICE text registration, so a rewritten name is the
            // one registered and reported.
            addServiceName(ctx, stat.request);

            // A throwable passed in replaces any exception recorded earlier through error().
            if (thro != null) {
                ctx.exception = thro;
                if (conf.profile_exception_stack) {
                    ctx.profile(thro);
                }
            }

            PluginHttpServiceEnd.process(ctx, stat.request, stat.response);

            // The context is released before the record is built; the code after this point reads
            // only fields already on ctx.
            TraceContextManager.endAsync(ctx.tx_threading_id);
            SecurityMaster secu = SecurityMaster.getInstance();

            DataTextAgent.SERVICE.add(ctx.service_hash, ctx.service_name);

            ProfilePack profile = new ProfilePack();
            TxRecord tx = new TxRecord();
            tx.txid = ctx.txid;
            tx.endTime = DateUtil.currentTime();
            tx.elapsed = ctx.getElapsedTime();
            tx.service = ctx.service_hash;
            tx.ipaddr = ctx.remoteIp;
            tx.userid = ctx.userToken;
            tx.userAgent = ctx.userAgent;
            tx.mcaller_pcode = ctx.mcaller_pcode;
            tx.mcaller_okind = ctx.mcaller_okind;
            tx.mcaller_oid = ctx.mcaller_oid;
            tx.custid = ctx.custid;
            tx.mtid = ctx.mtid;
            tx.mdepth = ctx.mdepth;
            tx.mcaller = ctx.mcaller_txid;
            // Stored alongside the encrypted parameter step written by doDump.
            tx.cipher = ParamSecurity.keyHash;

            // Measured on the thread calling end, which gives a true delta only if it is the
            // thread that started the transaction.
            if (ctx.start_cpu > 0) {
                tx.cpuTime = (int) (SysJMX.getCurrentThreadCPU() - ctx.start_cpu);
            }
            if (ctx.start_malloc > 0) {
                tx.malloc = SysJMX.getCurrentThreadAllocBytes() - ctx.start_malloc;
            }
            tx.sqlCount = ctx.sql_count;
            tx.sqlTime = ctx.sql_time;
            tx.sqlFetchCount = ctx.rs_count;
            tx.sqlFetchTime = (int) ctx.rs_time;
            tx.dbcTime = ctx.dbc_time;
            // Precedence runs explicit error code, then the exception, then a custom leak, then
            // HTTP status. Ignored exceptions fall through to the later branches. Business
            // exceptions are recorded hash-only at level 10, and every other branch uses level 20.
            if (ctx.error != 0) {
                tx.error = ctx.error;
                tx.errorLevel = 20;
            } else if (ctx.exception != null && isIgnoreException(ctx.exception) == false) {
                if (isBizException(ctx.exception)) {
                    tx.errorLevel = 10;
                    tx.error = StatError.getInstance().addHashOnly(ctx.exception, ctx.exception.getMessage());
                } else {
                    tx.errorLevel = 20;
                    tx.error = StatError.getInstance().addError(ctx.exception, ctx.exception.getMessage(),
                            ctx.service_hash, ctx.profile, (byte) 0, 0);
                }
            } else if (ctx.customLeak > 0) {
                tx.error = StatError.getInstance().addError(CUSTOM_LEAK.o, CUSTOM_LEAK.o.getMessage(), ctx.service_hash,
                        ctx.profile, (byte) 0, 0);
                tx.errorLevel = 20;
            } else {
                if (conf.transaction_status_error_enable) {
                    // With no error or reportable exception, status 404 gives 404/100 = 4. It is
                    // then recorded as STATUS_ERROR "Status 404" unless it appears in
                    // status_ignore or in the per-service ignore set. 302 gives 3 and records
                    // nothing.
                    switch (ctx.status / 100) {
                        case 4:
                        case 5:
                            if (!conf.status_ignore.contains(ctx.status)) {
                                if (!ignoreStatus(ctx.status, ctx.service_hash)) {
                                    tx.error = StatError.getInstance().addError(STATUS_ERROR.o, "Status " + ctx.status,
                                            ctx.service_hash, null, (byte) 0, 0);
                                    tx.errorLevel = 20;
                                }
                            }
                        // Cases 4 and 5 fall through to this empty default, so no break is needed.
                        default:
                    }
                }
            }
            tx.domain = ctx.http_host_hash;
            tx.referer = ctx.referer;
            tx.httpcCount = ctx.httpc_count;
            tx.httpcTime = ctx.httpc_time;
            tx.status = ctx.status;
            if (ctx.http_method != null) {
                tx.http_method = (byte) WebMethod.names.get(ctx.http_method);
            }
            tx.fields = ctx.fields;
            MeterService.getInstance().add(tx, ctx);
            profile.oid = secu.OID;
            profile.transaction = tx;
            profile.time = tx.endTime;
            // Identity comparison with the shared REJECT tells sendProfile that the transaction
            // was ended by reject.
            DataProfileAgent.sendProfile(ctx, profile, thro == REJECT);
        } catch (Throwable e) {
            Logger.println("A122", 10, e);
        }
    }

    /**
     * Per-status exemption: status_ignore_set maps a status to a set of service hashes. A status
     * with no entry is never ignored here.
     */
    private static boolean ignoreStatus(int status, int url) {
        IntSet set = conf.status_ignore_set.get(status);
        if (set == null)
            return false;
        return set.contains(url);
    }

    /**
     * One shared instance, returned by reject and compared by identity in both end methods.
     */
    protected static Error REJECT = new REQUEST_REJECT("rejected request");
    /**
     * Time of the last logged reject failure; reject logs at most once per 1000*3600 ms, one hour.
     */
    protected static long last_log = 0;

    /**
     * Dumps every request parameter, with values cut at 1024, as one encrypted step. addTail
     * places it at the end of the profile rather than at the current position. The BYTE holder
     * carries the check value out of ParamSecurity.encrypt into step.crc.
     */
    private static void doDump(Request request, TraceContext ctx) {
        Enumeration en = request.getParameterNames();
        if (en == null)
            return;

        int start_time = ctx.getElapsedTime();
        int hash = HashUtil.hash("HTTP-PARAMETERS");

        DataTextAgent.MESSAGE.add(hash, "HTTP-PARAMETERS");
        SecureMsgStep step = new SecureMsgStep();
        step.hash = hash;
        step.start_time = start_time;
        StringBuilder vb = new StringBuilder();
        String key;
        while (en.hasMoreElements()) {
            key = (String) en.nextElement();
            vb.append(key).append("=").append(StringUtil.limiting(request.getParameter(key), 1024)).append("\n");
        }
        BYTE crc = new BYTE();
        step.value = encrypt(vb.toString(), crc);
        step.crc = crc.value;
        ctx.profile.addTail(step);
    }

    /**
     * Writes only the listed keys and skips those the request lacks, so the text can be empty.
     * encrypt then returns null for the value.
     */
    private static void doDump(Request request, TraceContext ctx, String[] keys) {

        int start_time = ctx.getElapsedTime();
        int hash = HashUtil.hash("HTTP-PARAMETERS");

        DataTextAgent.MESSAGE.add(hash, "HTTP-PARAMETERS");
        SecureMsgStep step = new SecureMsgStep();
        step.hash = hash;
        step.start_time = start_time;
        StringBuilder vb = new StringBuilder();
        String key;
        for (int i = 0; i < keys.length; i++) {
            key = keys[i];
            String value = request.getParameter(key);
            if (value != null) {
                vb.append(key).append("=").append(StringUtil.limiting(value, 1024)).append("\n");
            }
        }
        BYTE crc = new BYTE();
        step.value = encrypt(vb.toString(), crc);
        step.crc = crc.value;
        ctx.profile.addTail(step);
    }

    /**
     * Empty text yields null without calling ParamSecurity. getBytes uses the platform default
     * charset.
     */
    private static byte[] encrypt(String p, BYTE crc) {
        if (p.length() == 0)
            return null;
        byte[] b = p.getBytes();
        b = ParamSecurity.encrypt(b, crc);
        return b;
    }

    /**
     * Appends "$key=value" for the configured parameter and then the header, starting from the
     * current name. For example "/order" with cmd=list and header X-Tx=a gives
     * "/order$cmd=list$X-Tx=a". The hash is recomputed so the record uses the new name.
     */
    private static void addServiceName(TraceContext ctx, Request req) {
        try {
            if (conf._has_transaction_name_key == false)
                return;
            StringBuilder sb = new StringBuilder();
            if (conf.trace_transaction_name_key != null) {
                String v = req.getParameter(conf.trace_transaction_name_key);
                if (v != null) {
                    if (sb.length() == 0)
                        sb.append(ctx.service_name);
                    sb.append('$').append(conf.trace_transaction_name_key).append("=").append(v);
                }
            }
            if (conf.trace_transaction_name_header_key != null) {
                String v = req.getHeader(conf.trace_transaction_name_header_key);
                if (v != null) {
                    if (sb.length() == 0) {
                        sb.append(ctx.service_name);
                    }
                    sb.append('$').append(conf.trace_transaction_name_header_key).append("=").append(v);
                }
            }
            if (sb.length() > 0) {
                ctx.service_name = sb.toString();
                ctx.service_hash = HashUtil.hash(ctx.service_name);
            }
        } catch (Throwable t) {
            Logger.println("A121", 10, t);
        }
    }

    /**
     * Matched by the hashCode of the exception's exact class name, so a subclass of a listed class
     * does not match.
     */
    private static boolean isBizException(Throwable ex) {
        if (conf._enable_biz_exceptions) {
            return conf.biz_exceptions.contains(ex.getClass().getName().hashCode());
        }
        return false;
    }

    /**
     * Same exact-class hash match as isBizException. A match makes the end methods skip the
     * exception branch.
     */
    private static boolean isIgnoreException(Throwable ex) {
        if (conf._enable_ignore_exceptions) {
            return conf.ignore_exceptions.contains(ex.getClass().getName().hashCode());
        }
        return false;
    }

    /**
     * Returns null to let the request proceed. It returns REJECT after a response has been sent
     * and the transaction ended. Blocking is checked first regardless of load.
     */
    public static Error reject(TxStat stat, Request req, Response res) {
        if (ConfThrottle.throttle_enabled == false)
            return null;
        try {
            if (stat == null || req == null || res == null)
                return null;
            if (stat.ctx.isStaticContents)
                return null;
            TraceContext ctx = stat.ctx;

            if (Throttle.isBlocking(ctx.service_hash, ctx.remoteIp)) {
                switch (ConfThrottle.throttle_blocked_mode) {
                    case ConfThrottle.NOTICE_HTML:
                        res.sendHtml(ConfThrottle.throttle_blocked_html.contents);
                        break;
                    case ConfThrottle.NOTICE_FORWARD:
                        res.sendRedirect(RejectUtil.getRejectUrl(ConfThrottle.throttle_blocked_forward, stat.ctx));
                        break;
                    default:
                        res.sendMessage(ConfThrottle.throttle_blocked_message);
                        break;
                }
                endHttpTx(stat, REJECT);
                if (ConfThrottle.reject_event_enabled)
                    Alert.rejected(ctx.service_hash, ctx.service_name, ctx.remoteIp);
                return REJECT;
            }

            // The load check uses TraceContextManager.size(). With throttle_limit 100, a size of
            // 100 proceeds and 101 moves on to the passing check.
            if (TraceContextManager.size() <= ConfThrottle.throttle_limit) {
                return null;
            }
            if (Throttle.isPassing(ctx.service_hash, ctx.service_name)) {
                return null;
            }

            switch (ConfThrottle.throttle_rejected_mode) {
                case ConfThrottle.NOTICE_HTML:
                    res.sendHtml(ConfThrottle.throttle_rejected_html.contents);
                    break;
                case ConfThrottle.NOTICE_FORWARD:
                    res.sendRedirect(RejectUtil.getRejectUrl(ConfThrottle.throttle_rejected_forward, stat.ctx));
                    break;
                default:
                    res.sendMessage(ConfThrottle.throttle_rejected_message);
                    break;
            }
            endHttpTx(stat, REJECT);
            if (ConfThrottle.reject_event_enabled)
                Alert.rejected(ctx.service_hash, ctx.service_name, ctx.remoteIp);
            return REJECT;
        } catch (Throwable t) {
            // Failures are swallowed and the request proceeds, with at most one log line per hour
            // tracked through last_log.
            long now = System.currentTimeMillis();
            if (now > (last_log + 1000 * 3600)) {
                last_log = now;
                Logger.println("A120", 10, "reject exception", t);
            }
        }
        return null;
    }

    public static void startChild(TraceContext pctx) {
        // The label hash is computed once and registered as method text; 0 in
        // childThreadProfileHash means not yet done.
        if (childThreadProfileHash == 0) {
            childThreadProfileHash = HashUtil.hash("Child-Thread-Profile");
            DataTextAgent.addMethod(childThreadProfileHash, "Child-Thread-Profile");
        }
        startChild(pctx, childThreadProfileHash);
    }

    private static int childThreadProfileHash = 0;

    /**
     * Registers the name as method text on every call before starting the child.
     */
    public static void startChild(TraceContext pctx, String name) {
        int hash = HashUtil.hash(name);
        DataTextAgent.addMethod(hash, name);
        startChild(pctx, hash);
    }

    /**
     * No-op without a parent or on the parent's own thread, so calling this from the starting
     * thread cannot replace its context. The child copies the parent's txid, mtid, service and
     * login so its steps belong to the same transaction. Its root step is timed on the parent's
     * clock, so the merged step lines up with the parent profile.
     */
    protected static void startChild(TraceContext pctx, int threadNameHash) {
        if (pctx == null || pctx.thread == Thread.currentThread())
            return;

        TraceContext ctx = new TraceContext(conf._profile_collecting_mode);
        ctx.thread = Thread.currentThread();
        ctx.txid = pctx.txid;
        ctx.mtid = pctx.mtid;
        ctx.mtid_build_checked = ctx.mtid != 0;
        ctx.mdepth = pctx.mdepth;
        ctx.service_hash = pctx.service_hash;
        ctx.service_name = pctx.service_name;
        ctx.login = pctx.login;
        ctx.resetStartTime();
        if (conf.trace_cpu_endpoint_enabled) {
            ctx.start_cpu = SysJMX.getCurrentThreadCPU();
        }
        if (conf.trace_malloc_endpoint_enabled) {
            ctx.start_malloc = SysJMX.getCurrentThreadAllocBytes();
        }

        MethodStepX step = new MethodStepX();
        step.start_time = pctx.getElapsedTime();
        step.hash = threadNameHash;
        ctx.profile.push(step);
        ctx.childStartStep = step;
        TraceContextManager.attach(ctx);
    }

    /**
     * The same-thread guard mirrors startChild, so the parent's own context is never detached.
     */
    public static void endChild(TraceContext pctx) {
        if (pctx == null || pctx.thread == Thread.currentThread())
            return;

        TraceContext ctx = TraceContextManager.getLocalContext();
        // Detached before the null checks so the worker thread never keeps the child context, even
        // when there is nothing to merge.
        TraceContextManager.detach();
        if (pctx == null || ctx == null)
            return;

        if (ctx.childStartStep != null) {
            // Elapsed is measured on the parent's clock because start_time came from
            // pctx.getElapsedTime() in startChild.
            ctx.childStartStep.elapsed = pctx.getElapsedTime() - ctx.childStartStep.start_time;
            ctx.profile.pop(ctx.childStartStep);
        }

        // Every child step, including the closed root step, is appended to the parent profile.
        pctx.profile.append(ctx.profile.getSteps());
    }

    public static TraceContext getTraceContext() {
        return TraceContextManager.getLocalContext();
    }

    public static void setRatedMtraceKey(TraceContext ctx) {
        TraceHttpc.setRatedMtraceKey(ctx);
    }

    /**
     * Returns null when the thread already has a context, so nested calls do not open a second
     * transaction. endTx treats that null as a no-op.
     */
    public static TraceContext startTx(String name) {
        if (conf.transaction_enabled == false)
            return null;
        try {
            TraceContext ctx = TraceContextManager.getLocalContext();
            if (ctx != null) {
                return null;
            }
            ctx = new TraceContext(conf._profile_collecting_mode);
            ctx.thread = Thread.currentThread();

            ctx.service_hash = HashUtil.hash(name);
            ctx.service_name = name;

            ctx.resetStartTime();

            if (conf.trace_cpu_endpoint_enabled) {
                ctx.start_cpu = SysJMX.getCurrentThreadCPU();
            }
            if (conf.trace_malloc_endpoint_enabled) {
                ctx.start_malloc = SysJMX.getCurrentThreadAllocBytes();
            }
            ctx.txid = KeyGen.next();
            TraceContextManager.startAsync(ctx);
            return ctx;
        } catch (Throwable t) {
            Logger.println("A124", 10, t);
        }
        return null;
    }

    /**
     * Same reporting as endHttpTx without status, HTTP method, parameter dump or name rewriting,
     * so a clean run records no error. closed guards against a second report.
     */
    public static void endTx(TraceContext ctx, Throwable th) {
        try {
            if (ctx == null || ctx.closed) {
                return;
            }

            ctx.closed = true;
            if (th != null) {
                ctx.exception = th;
            }

            PluginAppServiceEnd.process(ctx);
            TraceContextManager.endAsync(ctx.tx_threading_id);

            DataTextAgent.SERVICE.add(ctx.service_hash, ctx.service_name);

            ProfilePack profile = new ProfilePack();
            TxRecord tx = new TxRecord();
            tx.txid = ctx.txid;
            tx.userid = ctx.userToken;
            tx.cipher = ParamSecurity.keyHash;
            tx.ipaddr = ctx.remoteIp;
            tx.userAgent = ctx.userAgent;
            tx.mcaller_pcode = ctx.mcaller_pcode;
            tx.mcaller_okind = ctx.mcaller_okind;
            tx.mcaller_oid = ctx.mcaller_oid;
            tx.custid = ctx.custid;
            tx.mtid = ctx.mtid;
            tx.mdepth = ctx.mdepth;
            tx.mcaller = ctx.mcaller_txid;

            tx.endTime = DateUtil.currentTime();
            tx.elapsed = ctx.getElapsedTime();
            tx.service = ctx.service_hash;
            if (ctx.start_cpu > 0) {
                tx.cpuTime = (int) (SysJMX.getCurrentThreadCPU() - ctx.start_cpu);
            }
            if (ctx.start_malloc > 0) {
                tx.malloc = SysJMX.getCurrentThreadAllocBytes() - ctx.start_malloc;
            }
            tx.sqlCount = ctx.sql_count;
            tx.sqlTime = ctx.sql_time;
            tx.sqlFetchCount = ctx.rs_count;
            tx.sqlFetchTime = (int) ctx.rs_time;
            tx.dbcTime = ctx.dbc_time;

            if (ctx.error != 0) {
                tx.error = ctx.error;
                tx.errorLevel = 20;
            } else if (ctx.exception != null && isIgnoreException(ctx.exception) == false) {
                if (isBizException(ctx.exception)) {
                    tx.errorLevel = 10;
                    tx.error = StatError.getInstance().addHashOnly(ctx.exception, ctx.exception.getMessage());
                } else {
                    tx.errorLevel = 20;
                    tx.error = StatError.getInstance().addError(ctx.exception, ctx.exception.getMessage(),
                            ctx.service_hash, ctx.profile, (byte) 0, 0);
                }
            } else if (ctx.customLeak > 0) {
                tx.error = StatError.getInstance().addError(CUSTOM_LEAK.o, CUSTOM_LEAK.o.getMessage(), ctx.service_hash,
                        ctx.profile, (byte) 0, 0);
                tx.errorLevel = 20;
            }

            tx.domain = ctx.http_host_hash;
            tx.referer = ctx.referer;
            tx.httpcCount = ctx.httpc_count;
            tx.httpcTime = ctx.httpc_time;

            MeterService.getInstance().add(tx, ctx);

            profile.oid = SecurityMaster.getInstance().OID;
            profile.transaction = tx;
            profile.time = tx.endTime;

            DataProfileAgent.sendProfile(ctx, profile, th == REJECT);
        } catch (Throwable t) {
            Logger.println("TxTrace", 10, t);
        }
    }

    /**
     * Only the first exception of a transaction is profiled, and only when profile_exception_stack
     * is set. Later calls replace ctx.exception without profiling, and the end methods use it only
     * when no error code is set.
     */
    public static void error(Throwable e) {
        TraceContext ctx = TraceContextManager.getLocalContext();
        if (ctx != null) {
            if (ctx.exception == null && conf.profile_exception_stack) {
                ctx.profile(e);
            }
            ctx.exception = e;
        }
    }
}
