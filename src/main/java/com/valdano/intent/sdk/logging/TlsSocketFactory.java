/*
 * Wraps the socket factory of a default-initialised TLS SSLContext and narrows every socket it
 * hands out to TLSv1.2, whichever createSocket overload is used. Each overload lets the delegate
 * create the socket and then passes the result through enableTls12. Cipher-suite queries go
 * straight to the delegate, so they report its lists regardless of the protocol restriction.
 */
package com.valdano.intent.sdk.logging;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class TlsSocketFactory
		extends SSLSocketFactory {
	/**
	 * Built once in the constructor and used by every method.
	 */
	private SSLSocketFactory delegate;

	public TlsSocketFactory()
			throws KeyManagementException, NoSuchAlgorithmException {
		SSLContext sslContext = SSLContext.getInstance("TLS");
		// Null arguments make JSSE use the platform's default key managers, trust managers and
		// random source, so certificate checks follow the system trust store.
		sslContext.init(null, null, null);
		this.delegate = sslContext.getSocketFactory();
	}

	// Restricts every created SSL socket to TLSv1.2 only.
	private static Socket enableTls12(Socket socket) {
		// Null and non-SSL sockets come back untouched. setEnabledProtocols throws
		// IllegalArgumentException if the provider does not support TLSv1.2.
		if ((socket != null) && ((socket instanceof SSLSocket))) {
			((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1.2"});
		}
		return socket;
	}

	@Override
	public final Socket createSocket()
			throws IOException {
		// The socket is still unconnected, and its protocols are set before any handshake, so a
		// later connect negotiates TLSv1.2.
		return enableTls12(this.delegate.createSocket());
	}

	@Override
	public final Socket createSocket(String host, int port)
			throws IOException, UnknownHostException {
		return enableTls12(this.delegate.createSocket(host, port));
	}

	@Override
	public final Socket createSocket(String host, int port, InetAddress localHost, int localPort)
			throws IOException, UnknownHostException {
		return enableTls12(this.delegate.createSocket(host, port, localHost, localPort));
	}

	@Override
	public final Socket createSocket(InetAddress host, int port)
			throws IOException {
		return enableTls12(this.delegate.createSocket(host, port));
	}

	@Override
	public final Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
			throws IOException {
		return enableTls12(this.delegate.createSocket(address, port, localAddress, localPort));
	}

	@Override
	public final Socket createSocket(Socket socket, String host, int port, boolean autoClose)
			throws IOException {
		// Layers TLS over an already-connected socket. autoClose decides whether closing the TLS
		// socket also closes the underlying one.
		return enableTls12(this.delegate.createSocket(socket, host, port, autoClose));
	}

	@Override
	public final String[] getDefaultCipherSuites() {
		return this.delegate.getDefaultCipherSuites();
	}

	@Override
	public final String[] getSupportedCipherSuites() {
		return this.delegate.getSupportedCipherSuites();
	}
}
