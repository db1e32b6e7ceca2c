/*
 * Holds the thread-pool settings as static values with defaults of 20 maximum threads, 4 minimum,
 * 4 pre-created and a bounded queue of 50. XOMSX reads them once in its static initializer, so
 * values set through init take effect only if init runs before XOMSX is first loaded.
 */
package com.lh.xom;

public class XOMSThreadPoolConfig {
  private static int maxPoolSize = 20;
  private static int minPoolSize = 4;
  /**
   * Passed to PooledExecutor.setKeepAliveTime, which takes milliseconds, so 120000 is two minutes
   * of idle time before a surplus thread ends.
   */
  private static long keepAlive = 120000L;
  private static int createThreadsNumber = 4;
  private static boolean useBoundedBuffer = true;
  private static int boundedBufferSize = 50;

  /**
   * The values are stored as given, with no range checks.
   */
  public static void init(int aMaxPoolSize, int aMinPoolSize, long aKeepAlive, int aPrecreateThreadsNumber,
                   boolean aUseBoundedBuffer, int aBoundedBufferSize)
  {
    maxPoolSize = aMaxPoolSize;
    minPoolSize = aMinPoolSize;
    keepAlive = aKeepAlive;
    createThreadsNumber = aPrecreateThreadsNumber;
    useBoundedBuffer  = aUseBoundedBuffer;
    boundedBufferSize = aBoundedBufferSize;
  }

  /**
   * @return Returns the maxPoolSize.
   */
  public static int getMaximumPoolSize() {
    return maxPoolSize;
  }

  /**
   * @return Returns the minPoolSize.
   */
  public static int getMinimumPoolSize() {
    return minPoolSize;
  }


  /**
   * @return Returns the keepAlive.
   */
  public static long getKeepAliveTime() {
    return keepAlive;
  }

  /**
   * @return Returns the createThreadsNumber.
   */
  public static int getCreateThreadsAmount() {
    return createThreadsNumber;
  }

  /**
   * @return Returns the useBoundedBuffer.
   */
  public static boolean isUseBoundedBuffer()
  {
    return useBoundedBuffer;
  }

  /**
   * @return Returns the boundedBufferSize.
   */
  public static int getBoundedBufferSize()
  {
    return boundedBufferSize;
  }

  /**
   * Gives a one-line summary of all six settings for logging.
   */
  public static String getDump()
  {
    return  "max-pool-size: " + maxPoolSize + " min-pool-size: " + minPoolSize + " keep-alive: " + keepAlive + " create-threads: " + createThreadsNumber + " use-bounded-buffer: " + useBoundedBuffer + " bounded-buffer-size: " + boundedBufferSize;
  }
}
