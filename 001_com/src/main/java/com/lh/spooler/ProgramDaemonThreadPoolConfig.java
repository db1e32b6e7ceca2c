/*
 * Holds thread-pool settings as static fields shared by all callers. The defaults are a maximum of
 * 200, a minimum of 1, a keep-alive of 15000 ms and 4 pre-created threads. init overwrites all
 * four values at once without range checks. getDump renders them as a single line.
 */
package com.lh.spooler;

public class ProgramDaemonThreadPoolConfig {
    private static int  maxPoolSize          = 200;
    private static int  minPoolSize          = 1;
    private static long keepAlive            = 15000; // 15 seconds
    private static int  createThreadsNumber  = 4;
    
    public static void init(int aMaxPoolSize, int aMinPoolSize, long aKeepAlive, int aPrecreateThreadsNumber) {
        maxPoolSize = aMaxPoolSize;
        minPoolSize = aMinPoolSize;
        keepAlive = aKeepAlive;
        createThreadsNumber = aPrecreateThreadsNumber;
    }

    public static int getMaximumPoolSize() {
        return maxPoolSize;
    }
    
    public static int getMinimumPoolSize() {
        return minPoolSize;
    }
    
    public static long getKeepAliveTime() {
        return keepAlive;
    }

    public static int getCreateThreadsAmount() {
        return createThreadsNumber;
    }
    
    public static String getDump() {
        return 
                "max-pool-size: " + maxPoolSize + " "
                + "min-pool-size: " + minPoolSize + " "
                + "keep-alive: " + keepAlive + " "
                + "create-threads: " + createThreadsNumber;
    }
}
