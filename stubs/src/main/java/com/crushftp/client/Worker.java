package com.crushftp.client;

/*
 * Stand-in for the host's thread pool (com.crushftp.client.Worker): each job runs on a new thread.
 */

public class Worker {

	public static Thread startWorker(Runnable r) {
		return startWorker(r, "Worker");
	}

	public static Thread startWorker(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
		return t;
	}
}
