package com.gitee.obvolix.socket.protocol.core.idle;

import io.netty.channel.ChannelHandler;

/** 客户端保持活跃心跳处理器
 */
public interface IClientKeepAliveHandler extends ChannelHandler {
}
