package com.gitee.obvolix.socket.protocol.core.handler;

import com.gitee.obvolix.tools.wait.SingleLock;

import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.util.AttributeKey;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 串行输出处理器<br>
 * 写出的消息先放入队列, 由每个通道各自的写出线程逐条发送<br>
 * 每发送一条后等待收到读取事件, 等待超时且 delay 大于0时再延时 delay 毫秒后继续发送<br>
 * 使用前需调用 initChannel() 为通道初始化写出器<br>
 */
@ChannelHandler.Sharable
public class SerialWriteHandler extends ChannelDuplexHandler {

    /** 写出器在通道属性中的键 **/
    private static AttributeKey<SyncWriter> KEY = AttributeKey.valueOf(SyncWriter.class, "SerialWriteHandler");

    /** 等待超时后的延时时间(毫秒), 默认值为100 **/
    private int delay;

    /** 发送后等待读取事件的超时时间(毫秒), 默认值为10000 **/
    private long timeout;

    public SerialWriteHandler() {
        this(100, 10000L);
    }

    public SerialWriteHandler(int delay, long timeout) {
        this.delay = delay;
        this.timeout = timeout;
    }

    /** 为通道初始化写出器 **/
    public void initChannel(Channel channel) throws Exception {
        // Must run for every channel before it reads or writes, since channelRead and write fetch
        // the writer from this attribute without a null check. Each call starts a new writer
        // thread, which ends when the channel closes.
        SyncWriter writer = new SyncWriter(delay, timeout);
        channel.attr(KEY).set(writer);
        channel.closeFuture().addListener(future -> writer.destroy());
    }

    /** {@inheritDoc} */
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // The read is passed on first, so the writer is signalled only after downstream handlers
        // have processed the reply.
        ctx.fireChannelRead(msg);
        final SyncWriter writer = ctx.channel().attr(KEY).get();
        // Pushes this handler's current delay and timeout to the channel's writer, so setter
        // changes reach existing channels on their next read.
        writer.setDelay(delay);
        writer.setTimeout(timeout);
        writer.signal();
    }

    /** {@inheritDoc} */
    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        SyncWriter writer = ctx.channel().attr(KEY).get();
        // Only queues the message; its promise completes through the writer thread's
        // writeAndFlush. Because that call flushes, flush() below passes nothing on.
        writer.writeAndFlush(ctx, msg, promise);
    }

    /** {@inheritDoc} */
    @Override
    public void flush(ChannelHandlerContext ctx) throws Exception {
        // do nothing
    }


    /** 数据读写项 **/
    protected static class Item {

        private final ChannelHandlerContext context;
        private final Object message;
        private final ChannelPromise promise;

        public Item(ChannelHandlerContext context, Object message, ChannelPromise promise) {
            this.context = context;
            this.message = message;
            this.promise = promise;
        }
    }


    /** 异步写入 **/
    protected static class SyncWriter {

        private int delay;
        private long timeout;
        private SyncRunner runner;
        private SingleLock lock = new SingleLock();
        private BlockingQueue<Item> queue = new LinkedBlockingQueue<>();

        public SyncWriter(int delay, long timeout) {
            this.delay = delay;
            this.timeout = timeout;
            this.runner = new SyncRunner();
            this.runner.start();
        }

        public void writeAndFlush(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
            // After destroy() no thread takes from the queue, so the message is written at once.
            if (!runner.alive) {
                ctx.writeAndFlush(msg, promise);
                return;
            }
            try {
                // The queue has no set capacity, so put returns at once; messages wait here while
                // the writer waits for a reply.
                queue.put(new Item(ctx, msg, promise));
            } catch (InterruptedException e) {
                // When interrupted, the message is not queued and its promise is left untouched.
                Thread.currentThread().interrupt();
            }
        }

        /** 通知写出线程已收到读取事件 **/
        public void signal() {
            lock.signal();
        }

        /** 停止写出线程 **/
        public void destroy() {
            this.runner.alive = false;
            // Wakes a runner waiting for a read event so it can see alive is false, and one
            // waiting for the next message through the interrupt.
            this.lock.signal();
            this.runner.interrupt();
            // Messages still queued are written at once, so their promises complete; on a closed
            // channel they fail.
            Item item;
            while ((item = queue.poll()) != null) {
                item.context.writeAndFlush(item.message, item.promise);
            }
        }

        /** 内部循环等待单元 **/
        public class SyncRunner extends Thread {

            private volatile boolean alive = true;

            /** 异步写入主体方法 **/
            @Override
            public void run() {
                while (alive) {
                    try {
                        // Blocks until a message is queued; an interrupt ends the thread.
                        Item item = queue.take();
                        item.context.writeAndFlush(item.message, item.promise);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                    // Waits up to timeout ms for a read event; on timeout with delay above 0 it
                    // sleeps as well. With the defaults, an unanswered message holds back the next
                    // one by about 10000 + 100 ms.
                    if (lock.await(timeout) == false
                            && delay > 0) {
                        try {
                            // An interrupt during this sleep is ignored and the loop goes on.
                            Thread.sleep(delay);
                        } catch (InterruptedException ignored) {
                        }
                    }
                }
            }

        }

        /**
         * 获取delay值
         * @return 延时时间
         */
        public int getDelay() {
            return delay;
        }

        /**
         * 设置delay值
         * @param delay 延时时间
         */
        public void setDelay(int delay) {
            this.delay = delay;
        }

        /**
         * 获取timeout值
         * @return 超时时间
         */
        public long getTimeout() {
            return timeout;
        }

        /**
         * 设置timeout值
         * @param timeout 超时时间
         */
        public void setTimeout(long timeout) {
            this.timeout = timeout;
        }

    }

    /**
     * 获取等待超时后的延时时长
     * @return 延时时间
     */
    public int getDelay() {
        return delay;
    }

    /**
     * 设置等待超时后的延时时长
     * @param delay 延时时间
     */
    public void setDelay(int delay) {
        this.delay = delay;
    }

    /**
     * 获取发送后等待读取事件的超时时长
     * @return 超时时间
     */
    public long getTimeout() {
        return timeout;
    }

    /**
     * 设置发送后等待读取事件的超时时长
     * @param timeout 超时时间
     */
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

}
