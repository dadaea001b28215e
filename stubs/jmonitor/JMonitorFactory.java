package jmonitor;

import com.jamonapi.MonitorFactory;

/**
 * Stand-in for the monitoring library that SocialNetworkService uses, which no registry serves. It starts
 * named timers and hands the timing on to JAMon.
 */
public class JMonitorFactory {

	public static JMonitor start(String label) {
		return new JMonitor(MonitorFactory.start(label));
	}
}
