/*
 * Sends heartbeats from the server side. When an idle event of the configured state fires on an
 * active channel whose REMOTE_CODE attribute is non-blank, it writes a copy of the ping pattern.
 * Inbound buffers equal to the pong pattern are taken as the reply and dropped, and all other
 * buffers go on down the pipeline. The idle events must come from idle detection placed before
 * this handler.
 */
package com.gitee.obvolix.socket.protocol.core.idle;

import com.gitee.obvolix.socket.protocol.enums.BaseKeys;
import com.gitee.obvolix.tools.codec.HexTools;
import com.gitee.obvolix.tools.utils.VerifyTools;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.ReferenceCountUtil;

import java.util.Objects;

/** 服务端主动发送保持连接心跳的闲置事件处理器<br>
 * 仅对已设置远端编号的通道发送心跳
 */
public class ServerInitiativeKeepAliveHandler  extends SimpleChannelInboundHandler<ByteBuf> implements IServerKeepAliveHandler {

    /** 保持连接串 */
    private ByteBuf ping;

    /** 回应连接串 */
    private ByteBuf pong;

    /** 超时状态 */
    private IdleState idleState;

    /** 构造函数 */
    public ServerInitiativeKeepAliveHandler(String idleState, String pingString) {
        // IdleState.valueOf needs an exact enum name such as READER_IDLE, WRITER_IDLE or ALL_IDLE.
        // Any other string throws IllegalArgumentException before any buffer is built.
        this(IdleState.valueOf(idleState), HexTools.toBytes(pingString));
    }

    /** 构造函数 */
    public ServerInitiativeKeepAliveHandler(String idleState, String pingString, String pongString) {
        this(IdleState.valueOf(idleState), HexTools.toBytes(pingString), HexTools.toBytes(pongString));
    }

    /** 构造函数 */
    public ServerInitiativeKeepAliveHandler(IdleState idleState, byte[] ping) {
        this(idleState, ping, null);
    }

    /** 构造函数 */
    public ServerInitiativeKeepAliveHandler(IdleState idleState, byte[] ping, byte[] pong) {
        // Auto-release is off, so only matched pong frames are released here. Everything forwarded
        // stays owned by the next handler.
        super(false);
        Objects.requireNonNull(idleState, "idleState");
        Objects.requireNonNull(ping, "ping");
        this.idleState = idleState;
        // Unreleasable wrapping keeps the one ping buffer usable for every heartbeat. Each send
        // writes a duplicate, so its reader index never moves.
        this.ping = Unpooled.unreleasableBuffer(Unpooled.copiedBuffer(ping));
        if (pong != null) {
            this.pong = Unpooled.unreleasableBuffer(Unpooled.copiedBuffer(pong));
        }
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        // The event is forwarded first, so later handlers see every idle event whether or not a
        // ping is sent.
        ctx.fireUserEventTriggered(evt);
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent event = (IdleStateEvent) evt;
            if (event.state() == idleState && ctx.channel().isActive()) {
                // A null or blank code sends nothing, so only channels on which REMOTE_CODE has
                // been set receive heartbeats.
                String code = ctx.channel().attr(BaseKeys.REMOTE_CODE).get();
                if (VerifyTools.isNotBlank(code)) {
                    ctx.channel().writeAndFlush(ping.duplicate());
                }
            }
        }
    }

    @Override
    public void channelRead0(ChannelHandlerContext ctx, ByteBuf msg) throws Exception {
        // With no pong configured, every buffer is forwarded, including replies to the ping.
        if (pong != null && pong.equals(msg)) {
            ReferenceCountUtil.release(msg);
        } else { // 如果不是pong对象，转发给下一个处理器
            ctx.fireChannelRead(msg);
        }
    }
}
