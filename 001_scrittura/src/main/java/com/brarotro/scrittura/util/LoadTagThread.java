/*
 * Constructing an instance restarts the shared static monitor thread. A running thread is
 * interrupted every 100 ms. If it is still alive after about 102 tries, the constructor returns
 * without starting a new TradeDropMonitorThread.
 */
package com.brarotro.scrittura.util;

import org.apache.log4j.Category;

public final class LoadTagThread
{
	static Category log =  Category.getInstance(LoadTagThread.class);
	 public LoadTagThread() throws Exception {
	 		log.info("Starting Trade Dropbox Monitor");
	 		if (monThread != null) {
				int i=0;
				while (monThread.isAlive()) {
					monThread.interrupt();
					Thread.sleep(100);
					if (i++ > 100) {
						log.warn("Unable to stop current trade monitor thread");
						return;
					}
				}
			}
	 		monThread = new Thread(new TradeDropMonitorThread(),"TradeDropMonitor");
	 		monThread.start();
	 }
	static Thread monThread = null;	
}
