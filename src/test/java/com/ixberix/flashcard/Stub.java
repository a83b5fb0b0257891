/*
 * start returns once the server accepts a connection, or after 600 tries 100 ms apart. The caller
 * must destroy the returned process.
 */
package com.ixberix.flashcard;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Starts stubs/StubServer.java in a JVM of its own on a free port and points the app's server
 * host at it through the JVM proxy setting.
 */
public final class Stub {

	public static Process start(String folder) throws Exception {
		int port;
		// Binding port 0 and closing the socket yields a port that was free a moment ago, which
		// the child process then binds.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/StubServer.java", String.valueOf(port), folder).inheritIO().start();
		for (int i = 0; i < 600; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				break;
			} catch (IOException notYet) {
				Thread.sleep(100);
			}
		}
		// These are JVM-wide settings, so every later HttpURLConnection in this process, including
		// Webservice's, goes to the stub until they change.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		return server;
	}
}
