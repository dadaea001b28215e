package jmonitor;

import com.jamonapi.Monitor;

/**
 * Stand-in for the monitoring library's started timer: JAMon's monitor does the timing.
 */
public class JMonitor {

	private final Monitor monitor;

	JMonitor(Monitor monitor) {
		this.monitor = monitor;
	}

	public void stop() {
		monitor.stop();
	}
}
