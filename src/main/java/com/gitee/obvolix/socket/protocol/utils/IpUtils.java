/*
 * Parses "host:port" text into parts or into an InetSocketAddress, and turns SocketAddress objects
 * into plain "ip:port" text for logs and labels.
 */
package com.gitee.obvolix.socket.protocol.utils;

import com.gitee.obvolix.tools.utils.ConvertTools;
import com.gitee.obvolix.tools.utils.StringTools;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class IpUtils {

    private static Pattern CLEAR = Pattern.compile("^(/|0\\.0\\.0\\.0/0\\.0\\.0\\.0\\:)");
    /**
     * The host may hold only word characters, dots and hyphens, and the port only digits;
     * matches() needs the whole string, so text without a port, or with extra colons, is rejected.
     */
    private static Pattern REGEXP_IP_PORT = Pattern.compile("([\\.\\-\\w]+)\\:(\\d+)");

    /** 取出IP地址字符串中的IP地址
     * 
     * @param ipPort           IP地址字符串
     * @return String          IP地址
     */
    public static String getIp(String ipPort) {
        Matcher matcher = REGEXP_IP_PORT.matcher(ipPort);
        if (matcher.matches()) {
            return matcher.group(1);
        }
        throw new IllegalArgumentException("ip address format error.");
    }

    /** 取出IP地址字符串中的端口号
     * 
     * @param ipPort           IP地址字符串
     * @return int             端口号
     */
    public static int getPort(String ipPort) {
        Matcher matcher = REGEXP_IP_PORT.matcher(ipPort);
        if (matcher.matches()) {
            // ConvertTools turns the digit group into the port number.
            return ConvertTools.toInteger(matcher.group(2));
        }
        throw new IllegalArgumentException("ip address format error.");
    }

    /** 返回IP地址字符串
     * 
     * @param address        地址对象
     * @return String        IP地址字符串
     */
    public static String toString(SocketAddress address) {
        if (address == null) {
            return "UNKNOWN";
        }
        return CLEAR.matcher(address.toString()).replaceFirst("");
    }

    /** 返回InetSocketAddress
     * 
     * @param address        IP地址字符串, 只有端口号时IP地址为127.0.0.1
     * 
     * @return InetSocketAddress 对象
     */
    public static InetSocketAddress parseSocketAddress(String address) {
        // Null input gives null instead of an exception.
        if (address == null) {
            return null;
        }
        String ip = "127.0.0.1";
        String port;
        if (StringTools.isDigit(address)) {
            port = address;
        } else {
            Matcher matcher = REGEXP_IP_PORT.matcher(address);
            if (!matcher.matches()) {
                throw new IllegalArgumentException("ip address format error.");
            }
            ip = matcher.group(1);
            port = matcher.group(2);
        }
        // This InetSocketAddress constructor tries to resolve the host name, and it throws
        // IllegalArgumentException for a port outside 0 to 65535.
        return new InetSocketAddress(ip, ConvertTools.toInteger(port));
    }

}
