/*
 * Queries several dock hosts at once, one IntellidoXHttpQueryDockInfoService per host on a cached
 * thread pool, and gathers the results into a map keyed by each dock's reported IP address.
 * Results are collected in host order, and each get blocks until that host is done.
 */
package com.raldavo.fm.ngfm.service;

import com.raldavo.fm.gui.interfaces.WaitProcess;
import com.raldavo.fm.model.IntellidoX;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

public class IntellidoXHttpQueryDockInfoForHostsService implements WaitProcess {

	/**
	 * Runs the full per-host process, so each host gets its own login, query and logout.
	 */
	private final class QueryDockInfo implements Callable<IntellidoX> {
		private String host;

		public QueryDockInfo(String host) {
			this.host = host;
		}

		@Override
		public IntellidoX call() {
			return (IntellidoX) new IntellidoXHttpQueryDockInfoService(host)
					.process();
		}
	}

	Logger log = Logger
			.getLogger("IntellidoXHttpQueryDockInfoForHostsService");

	protected ResourceLocator dialogMessageResource = MessageResourceFactory
			.getDialogMessageResource();
	private String[] hosts;

	public IntellidoXHttpQueryDockInfoForHostsService(String[] hosts) {
		this.hosts = hosts;
	}

	@Override
	public Object process() {
		ExecutorService threadPool = Executors.newCachedThreadPool();
		ArrayList<Future<IntellidoX>> arrayList = new ArrayList<Future<IntellidoX>>();

		for (int i = 0; i < hosts.length; i++) {
			arrayList.add(threadPool.submit(new QueryDockInfo(hosts[i])));
		}

		Map<String, IntellidoX> docks = new HashMap<String, IntellidoX>();

		for (int i = 0; i < hosts.length; i++) {
			IntellidoX result = null;
			try {
				result = arrayList.get(i).get();
			} catch (InterruptedException e) {
				log.error("Error: ", e);
				// Interruption restores the flag and stops collecting, so the returned map holds
				// only the hosts read so far.
				Thread.currentThread().interrupt();
				break;
			} catch (ExecutionException e) {
				// A failed host is logged and left out; the remaining hosts are still collected.
				log.error("Error: ", e);
			}

			if (result != null) {
				// Hosts that yield null are skipped; if two docks report the same address, the
				// later one is kept.
				docks.put(result.getIpAddress(), result);
			}
		}

		// Stops the pool and interrupts tasks still running, which can only remain after an
		// interrupted wait.
		threadPool.shutdownNow();

		return docks;
	}

}
