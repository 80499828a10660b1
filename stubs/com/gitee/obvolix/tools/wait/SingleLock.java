/*
 * Stand-in: a small replacement for the maker's outside tools library (no registry serves it),
 * written from this project's callers. Only the members the project calls.
 */
package com.gitee.obvolix.tools.wait;

import java.util.concurrent.TimeUnit;

/** 单个等待者的信号锁; 无人等待时发出的信号保留一次 */
public class SingleLock {

    private boolean signalled;

    /** 发出信号, 唤醒等待者 */
    public synchronized void signal() {
        signalled = true;
        notifyAll();
    }

    /** 等待信号(毫秒), 收到信号返回true, 超时或被中断返回false */
    public synchronized boolean await(long time) {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(time);
        try {
            while (!signalled) {
                long left = deadline - System.nanoTime();
                if (left <= 0) {
                    return false;
                }
                TimeUnit.NANOSECONDS.timedWait(this, left);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        signalled = false;
        return true;
    }
}
