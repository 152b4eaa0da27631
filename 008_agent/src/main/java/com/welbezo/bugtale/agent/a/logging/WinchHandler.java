/*
 * On each SIGWINCH, raises the shared pending-signal count, then notifies one waiter on the given
 * monitor, cutting the main loop's 250 ms wait short.
 */
package com.welbezo.bugtale.agent.a.logging;

import sun.misc.Signal;
import sun.misc.SignalHandler;

final class WinchHandler implements SignalHandler {
	private Object monitor;

	WinchHandler(Object monitor) {
		this.monitor = monitor;
	}

	@Override
	public final void handle(Signal sig) {
		HeaplessInstrumenter.pendingSignals.incrementAndGet();

		synchronized (this.monitor) {
			this.monitor.notify();
		}
	}
}
