package com.gitee.obvolix.socket.protocol.utils;

/** 线程工具
 * 
 */
public abstract class ThreadUtils {

    /** 计算线程池线程数
     * 
     * <b>建议：</b> <ul>
     * <li> CPU密集型计算，线程池线程数目设置为CPU核心数
     * <li> IO密集型计算，线程池线程数目设置为CPU核心数 / (1 - IO占比)
     * </ul>
     * 
     * @param coefficient 为 0 ~ 1 之间的小数，即IO任务或等待耗时比例，比如0.7表示IO任务或等待耗时占比70%，CPU任务耗时占比为30%
     * 
     * @return int       线程数
     */
    public static int calcThreadPoolSize(double coefficient) {
        if (coefficient < 0 || coefficient >= 1) {
            throw new IllegalArgumentException("coefficient must be >= 0 and < 1");
        }

        int numberOfCores = Runtime.getRuntime().availableProcessors();
        // The result is truncated toward zero. On 8 cores, 0.75 gives 32 and 0.7 gives 26. A
        // coefficient of 1 is excluded because it would divide by zero.
        return (int) (numberOfCores / (1 - coefficient));
    }

    /** 计算IO密集型线程池线程数
     * 
     */
    public static int ioThreadPoolSize() {
        // This gives four threads per available core.
        return calcThreadPoolSize(0.75);
    }

    /** 计算CPU密集型线程池线程数
     * 
     */
    public static int cpuThreadPoolSize() {
        return calcThreadPoolSize(0.00);
    }

}
