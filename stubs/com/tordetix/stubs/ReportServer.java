/*
 * Stand-in for the report server (user reports and crash-dump uploads): an HTTP server on
 * 127.0.0.1:PORT that accepts every GET and POST, keeps each request's method, path with query,
 * and body, and answers 200 with a receipt of what it kept ("method\npath\nbody length").
 * src/test/resources/config.txt points the app's dumpUrl and userReportUrl here.
 * Start it with ReportServer.start(), stop it with stop().
 */
package com.tordetix.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ReportServer {
	public static final int PORT = 18080;

	public static class Request {
		public final String method;
		public final String path;
		public final byte[] body;

		Request(String method, String path, byte[] body) {
			this.method = method;
			this.path = path;
			this.body = body;
		}
	}

	private final HttpServer server;
	private final List<Request> requests = new ArrayList<>();

	private ReportServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		server.createContext("/", exchange -> {
			byte[] body;
			try (InputStream in = exchange.getRequestBody()) {
				body = in.readAllBytes();
			}
			Request r = new Request(exchange.getRequestMethod(), exchange.getRequestURI().toString(), body);
			synchronized (this) {
				requests.add(r);
				notifyAll();
			}
			byte[] receipt = (r.method + "\n" + r.path + "\n" + body.length).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, receipt.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(receipt);
			}
		});
		server.start();
	}

	public static ReportServer start() throws IOException {
		return new ReportServer();
	}

	public void stop() {
		server.stop(0);
	}

	/** What it got so far, in order of arrival. */
	public synchronized List<Request> requests() {
		return new ArrayList<>(requests);
	}

	/** Waits up to timeoutMs for at least count requests, then returns what it got. */
	public synchronized List<Request> await(int count, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		for (long left = timeoutMs; requests.size() < count && left > 0; left = end - System.currentTimeMillis()) {
			wait(left);
		}
		return requests();
	}
}
