/*
 * Builds short log labels for Netty channels from the channel id, the remote address text produced
 * by IpUtils and the BaseKeys.REMOTE_CODE attribute.
 */
package com.gitee.obvolix.socket.protocol.utils;

import com.gitee.obvolix.socket.protocol.enums.BaseKeys;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;

import java.net.SocketAddress;

public abstract class ChannelUtils {


    /** 获取信道IP地址
     * 
     * @param ctx            信道处理器上下文
     * @return String        信道IP地址
     */
    public static String ip(ChannelHandlerContext ctx) {
        return ip(ctx.channel());
    }
    
    /** 获取信道IP地址
     * 
     * @param channel        信道
     * @return String        信道IP地址
     */
    public static String ip(Channel channel) {
        SocketAddress address = channel.remoteAddress();
        // Returns null when there is no remote address, unlike IpUtils.toString, which would give
        // "UNKNOWN".
        return (address == null ? null : IpUtils.toString(address));
    }

    /** 获取信道唯一系列号
     * 
     * @param ctx            信道处理器上下文
     * @return String        信道唯一系列号
     */
    public static String code(ChannelHandlerContext ctx) {
        return code(ctx.channel());
    }

    /** 获取信道唯一系列号
     * 
     * @param channel        信道
     * @return String        信道唯一系列号
     */
    public static String code(Channel channel) {
        // Netty's short channel id, present even when the channel has no remote address.
        String id = channel.id().asShortText();
        String code = channel.attr(BaseKeys.REMOTE_CODE).get();
        SocketAddress address = channel.remoteAddress();
        String ip = (address == null ? null : IpUtils.toString(address));
        StringBuilder buffer = new StringBuilder();
        // The remote code is shown only when set and different from the address, to avoid a
        // repeated tag.
        if (code != null && (ip == null || !code.equals(ip))) {
            buffer.append("[").append(code).append("]");
        }
        if (ip == null || ip.equals(id)) {
            buffer.append("[").append(id).append("]");
        } else {
            buffer.append("[").append(id).append(":").append(ip).append("]");
        }
        return buffer.toString();
    }

}
