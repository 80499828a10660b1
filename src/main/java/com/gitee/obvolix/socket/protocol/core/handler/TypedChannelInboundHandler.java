package com.gitee.obvolix.socket.protocol.core.handler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

/**
 * 泛型方式的 ChannelInboundHandler 方法抽象实现类, 其它概念同 {@link SimpleChannelInboundHandler}
 *
 * @see SimpleChannelInboundHandler
 */
public abstract class TypedChannelInboundHandler<I> extends SimpleChannelInboundHandler<I> {

    /**
     * 构造方法, 默认自动释放读入的消息
     *
     * @see SimpleChannelInboundHandler#SimpleChannelInboundHandler()
     */
    protected TypedChannelInboundHandler() {
        // With auto release on, SimpleChannelInboundHandler releases the message after
        // channelRead0 returns; messageReceived must retain anything it keeps for later.
        super();
    }

    /**
     * 构造方法
     *
     * @param autoRelease 是否自动释放读入的消息
     */
    protected TypedChannelInboundHandler(boolean autoRelease) {
        super(autoRelease);
    }


    /**
     * 构造方法, 默认自动释放读入的消息
     *
     * @see SimpleChannelInboundHandler#SimpleChannelInboundHandler(Class)
     * @param inboundMessageType 服务端解码器读入的消息类型对象
     */
    protected TypedChannelInboundHandler(Class<? extends I> inboundMessageType) {
        // Messages not matching inboundMessageType are passed to the next handler without calling
        // messageReceived.
        super(inboundMessageType);
    }

    /**
     * 构造方法
     *
     * @see SimpleChannelInboundHandler#SimpleChannelInboundHandler(Class, boolean)
     * @param inboundMessageType 服务端解码器读入的消息类型对象
     * @param autoRelease 是否自动释放读入的消息
     */
    protected TypedChannelInboundHandler(Class<? extends I> inboundMessageType, boolean autoRelease) {
        super(inboundMessageType, autoRelease);
    }


    /** {@inheritDoc} **/
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, I message) throws Exception {
        // Runs on the channel's event loop thread; AsyncChannelInboundHandler overrides
        // channelRead0 to call messageReceived on a pool thread instead.
        messageReceived(ctx, message);
    }


    /**
     * 接收到的数据内容
     *
     * @param ctx 通道上下文
     * @param message 数据内容
     * @throws Exception 抛出的错误
     */
    protected abstract void messageReceived(ChannelHandlerContext ctx, I message) throws Exception;


}
