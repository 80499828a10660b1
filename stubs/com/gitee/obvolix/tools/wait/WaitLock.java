/*
 * Stand-in: a small replacement for the maker's outside tools library (no registry serves it),
 * written from this project's callers. Only the members the project calls.
 */
package com.gitee.obvolix.tools.wait;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** 单个等待者: 等待一个通过检查器的结果 */
public class WaitLock<T> {

    /** 结果检查器 */
    public interface Checker<T> {

        /**
         * 检查结果
         * @param result 收到的消息
         * @return 符合条件时返回对应的值, 否则返回null
         */
        T check(Object result);
    }

    private final Checker<T> checker;
    private final CountDownLatch latch = new CountDownLatch(1);
    private T result;

    public WaitLock(Checker<T> checker) {
        this.checker = checker;
    }

    /** 消息通过检查时记录结果并唤醒等待者, 只生效一次 */
    public synchronized boolean trySignal(Object message) {
        if (latch.getCount() == 0) {
            return false;
        }
        T value = checker.check(message);
        if (value == null) {
            return false;
        }
        result = value;
        latch.countDown();
        return true;
    }

    /** 等待结果, 超时(毫秒)或被中断时抛出 TimeoutException */
    public T await(long time) throws TimeoutException {
        try {
            // countDown() follows the write of result, so a successful await sees it
            if (latch.await(time, TimeUnit.MILLISECONDS)) {
                return result;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        throw new TimeoutException("No result within " + time + "ms.");
    }
}
