/*
 * Stand-in for the ColdFusion server's Semaphore.
 */
package coldfusion.util;

public class Semaphore {
	private final java.util.concurrent.Semaphore semaphore;

	public Semaphore(int permits) {
		this.semaphore = new java.util.concurrent.Semaphore(permits, true);
	}

	public void acquire() {
		semaphore.acquireUninterruptibly();
	}

	public void release() {
		semaphore.release();
	}
}
