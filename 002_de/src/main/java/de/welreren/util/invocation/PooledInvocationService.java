/*
 * Runs invoked Runnables on a PooledExecutor thread pool. The constructor sets the maximum and
 * minimum pool size and the idle keep-alive time. It installs a factory that names each thread
 * after the service and prestarts threads. The one-argument form uses 20, 1, 60000 ms and 1.
 */
package de.welreren.util.invocation;

import EDU.oswego.cs.dl.util.concurrent.Executor;
import EDU.oswego.cs.dl.util.concurrent.PooledExecutor;
import EDU.oswego.cs.dl.util.concurrent.ThreadFactory;
import EDU.oswego.cs.dl.util.concurrent.ThreadFactoryUser;

public class PooledInvocationService extends InvocationService {
	
	private Executor pool;

	public PooledInvocationService(String aName) {
		this(aName, 20, 1, 60000, 1);
	}
	
	public PooledInvocationService(String aName, 
			int aMaxPoolSize,
			int aMinPoolSize,
			long aKeepAliveTime,
			int aPrestartThreadsNumber) {
		
		super(aName);
		
		pool = new PooledExecutor(aMaxPoolSize);
		
		// std: 1
		((PooledExecutor)pool).setMinimumPoolSize(aMinPoolSize);
		// std: 60 * 1000
		((PooledExecutor)pool).setKeepAliveTime(aKeepAliveTime);
		
		// names the pool threads after this service
		ThreadFactory factory = new ThreadFactory() {
			private int cnt = 0;
			public Thread newThread(Runnable runnable) {
				Thread t = new Thread(runnable);
				// cnt grows with each created thread, giving names such as name{pool}[0], then
				// name{pool}[1].
				t.setName(name + "{pool}[" + cnt++ +"]");
				return t;
			}
			
		};
		((ThreadFactoryUser)pool).setThreadFactory(factory);
		
		((PooledExecutor)pool).createThreads(aPrestartThreadsNumber);
	}

	protected void doInvoke(Runnable aRunnable) throws Exception {
		if (aRunnable != null) {
			pool.execute(aRunnable); // pool.execute throws InterruptedException
		} else {
			// A null Runnable is logged and dropped rather than passed to the pool.
			log.error("skip do-invoke call - reason: null runnable");
		}
	}

}
