/*
 * Builds a topology NODE for this JVM from netstat output and then adds process attributes: type,
 * server kind, time, IP, pid and process name. In process, netstat supplies the raw text. parse
 * reads it line by line along with the non-loopback IPv4 addresses from localIps, and the private
 * parse records each tcp line as a listening or outgoing entry. If netstat yields nothing or
 * parsing throws, an empty NODE still gets the attributes.
 */
package valvadex.agent.topology;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import valvadex.agent.SecurityMaster;
import valvadex.agent.boot.JavaTypeEnum;
import valvadex.agent.boot.ProcessTypeDetector;
import valvadex.lang.topology.NODE;
import valvadex.util.DateUtil;
import valvadex.util.FileUtil;
import valvadex.util.IPUtil;
import valvadex.util.StringSet;
import valvadex.util.StringUtil;
import valvadex.util.SysJMX;
import valvadex.util.SystemUtil;

public class StatusDetector {

    public NODE process() {
        String stat = netstat();
        NODE node;
        // Covers both the empty string returned on Windows and the null returned when running
        // netstat throws.
        if (StringUtil.isEmpty(stat)) {
            node = new NODE();
        } else {
            try {
                node = parse(stat);
            } catch (Exception e) {
                node = new NODE();
                e.printStackTrace();
            }
        }
        node.attr.put("type", "java");
        String was = JavaTypeEnum.values.get(ProcessTypeDetector.findType());
        node.attr.put("was", was);
        node.attr.put("time", DateUtil.now());
        int ip = SecurityMaster.getInstance().IP;
        node.attr.put("ip", IPUtil.toString(ip));
        node.attr.put("pid", SysJMX.getProcessPID());
        node.attr.put("pname", SysJMX.getProcessName());
        return node;
    }

    protected static String netstat() {
        InputStream is = null;
        OutputStream os = null;
        InputStream es = null;

        try {
            String cmd = "netstat -an -t";
            // On macOS, netstat selects TCP with -p tcp instead of -t. On Windows no command runs.
            if (SystemUtil.IS_MAC)
                cmd = "netstat -an -p tcp";
            else if (SystemUtil.IS_WINDOWS)
                return "";
            Process process = Runtime.getRuntime().exec(cmd);
            is = process.getInputStream();
            os = process.getOutputStream();
            es = process.getErrorStream();
            // Only standard output is read. The output and error streams are fetched so the
            // finally block can close them.
            return new String(FileUtil.readAll(is));
        } catch (Throwable th) {
            th.printStackTrace();
        } finally {
            FileUtil.close(is);
            FileUtil.close(os);
            FileUtil.close(es);
        }
        // Reached only after an exception.
        return null;
    }

    protected NODE parse(String netstat) throws IOException {
        NODE node = new NODE();

        StringSet localIPs = localIps();
        BufferedReader r = new BufferedReader(new StringReader(netstat));
        String line = r.readLine();
        while (line != null) {
            if (line.startsWith("tcp"))
                parse(node, line, localIPs);
            line = r.readLine();
        }
        return node;
    }

    private void parse(NODE n, String line, StringSet localIPs) {
        String[] tokens = StringUtil.tokenizer(line, "\t\n ");
        if (!line.startsWith("tcp"))
            return;
        if ("LISTEN".equals(tokens[5])) {
            n.addListen(localIPs, tokens[3]);
        } else {
            n.addOuter(tokens[3], tokens[4]);
        }
    }

    private static StringSet localIps() {
        StringSet ipSet = new StringSet();
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // Loopback and IPv6 addresses are skipped. An exception while listing
                    // interfaces ends the scan and keeps whatever was collected so far.
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address)
                        ipSet.put(inetAddress.getHostAddress());
                }
            }
        } catch (Throwable e) {
        }
        return ipSet;
    }

    public static void main(String[] args) {
        System.out.println( new StatusDetector().process());
    }

}
