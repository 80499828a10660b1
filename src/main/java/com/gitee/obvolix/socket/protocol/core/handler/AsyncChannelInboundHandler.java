/*
 * Hands each decoded inbound message to a fixed thread pool and calls the subclass's
 * messageReceived from a pool thread, not from the event loop. The superclass is always told not
 * to release the message, because channelRead0 returns before the work has run. Runner releases
 * the message after messageReceived finishes, when autoRelease is set. Messages handled by
 * different threads may finish out of order.
 */
package com.gitee.obvolix.socket.protocol.core.handler;

import com.gitee.obvolix.socket.protocol.utils.ChannelUtils;

import io.netty.channel.ChannelHandlerContext;
import io.netty.util.ReferenceCountUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 多线程的 ChannelInboundHandler 方法抽象实现类, 在 channelRead0() 方法里将消息提交到线程池异步处理<br>
 * 多线程执行时无法保证线程的处理顺序<br>
 *
 * @see TypedChannelInboundHandler
 */
public abstract class AsyncChannelInboundHandler<I> extends TypedChannelInboundHandler<I> {

    private Logger log = LoggerFactory.getLogger(getClass());

    /** 是否自动释放读取的内容 **/
    private boolean autoRelease;

    /** 异步执行器 **/
    private ExecutorService asyncExecutor;

    /**
     * 构造方法
     *
     * @param poolSize 线程池大小
     */
    protected AsyncChannelInboundHandler(int poolSize) {
        this(poolSize, true);
    }

    /**
     * 构造方法
     *
     * @param poolSize 线程池大小
     * @param autoRelease 是否自动释放读入的消息, 等同于 AutoRelease
     */
    protected AsyncChannelInboundHandler(int poolSize, boolean autoRelease) {
        // Passing false stops SimpleChannelInboundHandler from releasing the message when
        // channelRead0 returns, since the pool may not have run it yet.
        super(false);
        this.autoRelease = autoRelease;
        // Each handler instance creates its own pool of poolSize threads, so every pipeline that
        // uses the same instance shares that pool.
        this.asyncExecutor = Executors.newFixedThreadPool(poolSize);
    }


    /**
     * 构造方法
     *
     * @param inboundMessageType 服务端解码器读入的消息类型对象
     * @param poolSize 线程池大小
     */
    protected AsyncChannelInboundHandler(Class<? extends I> inboundMessageType, int poolSize) {
        this(inboundMessageType, poolSize, true);
    }

    /**
     * 构造方法
     *
     * @param inboundMessageType 服务端解码器读入的消息类型对象
     * @param poolSize 线程池大小
     * @param autoRelease 是否自动释放读入的消息, 等同于 AutoRelease
     */
    protected AsyncChannelInboundHandler(Class<? extends I> inboundMessageType, int poolSize, boolean autoRelease) {
        super(inboundMessageType, false);
        this.autoRelease = autoRelease;
        this.asyncExecutor = Executors.newFixedThreadPool(poolSize);
    }


    /** {@inheritDoc} */
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, I message) throws Exception {
        // Returns at once; the Runner holds the context and message until a pool thread picks it
        // up.
        asyncExecutor.execute(new Runner(ctx, message));
    }


    // 内部线程执行类, 执行并处理最终结果
    private class Runner implements Runnable {

        private ChannelHandlerContext ctx;

        private I message;

        /** 构造方法 **/
        public Runner(ChannelHandlerContext ctx, I message) {
            this.ctx = ctx;
            this.message = message;
        }

        /** 运行方法 **/
        @Override
        public void run() {
            try {
                messageReceived(ctx, message);
            } catch (Exception e) {
                String chname = ChannelUtils.code(ctx);
                // Exceptions are only logged here and do not reach the pipeline's exceptionCaught.
                log.error("{} Message received handle error, message={}", chname, message, e);
            } finally {
                // Runs in finally, so the message is released even when messageReceived throws.
                if (autoRelease) {
                    // 这里直接释放原始报文的内存空间
                    ReferenceCountUtil.release(message);
                }
            }
        }

    }

}
