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

/**
 * Wraps the default TLS socket factory and applies one protocol restriction to every socket it
 * hands out. Cipher suites pass through unchanged.
 */
public final class TlsSocketFactory
		extends SSLSocketFactory {
	private SSLSocketFactory delegate;

	public TlsSocketFactory()
			throws KeyManagementException, NoSuchAlgorithmException {
		SSLContext localSSLContext = SSLContext.getInstance("TLS");
		// Null arguments select the platform's default key managers, trust managers and random
		// source.
		localSSLContext.init(null, null, null);
		this.delegate = localSSLContext.getSocketFactory();
	}

	// Restricts every created SSL socket to TLSv1.2 only.
	private static Socket enableTls12(Socket paramSocket) {
		// Null and non-SSL sockets are returned untouched. setEnabledProtocols throws
		// IllegalArgumentException where TLSv1.2 is unsupported.
		if ((paramSocket != null) && ((paramSocket instanceof SSLSocket))) {
			((SSLSocket) paramSocket).setEnabledProtocols(new String[]{"TLSv1.2"});
		}
		return paramSocket;
	}

	@Override
	public final Socket createSocket()
			throws IOException {
		// The unconnected socket is restricted before any connect, so its handshake can only use
		// TLSv1.2.
		return enableTls12(this.delegate.createSocket());
	}

	@Override
	public final Socket createSocket(String paramString, int paramInt)
			throws IOException, UnknownHostException {
		return enableTls12(this.delegate.createSocket(paramString, paramInt));
	}

	@Override
	public final Socket createSocket(String paramString, int paramInt1, InetAddress paramInetAddress, int paramInt2)
			throws IOException, UnknownHostException {
		return enableTls12(this.delegate.createSocket(paramString, paramInt1, paramInetAddress, paramInt2));
	}

	@Override
	public final Socket createSocket(InetAddress paramInetAddress, int paramInt)
			throws IOException {
		return enableTls12(this.delegate.createSocket(paramInetAddress, paramInt));
	}

	@Override
	public final Socket createSocket(InetAddress paramInetAddress1, int paramInt1, InetAddress paramInetAddress2, int paramInt2)
			throws IOException {
		return enableTls12(this.delegate.createSocket(paramInetAddress1, paramInt1, paramInetAddress2, paramInt2));
	}

	@Override
	public final Socket createSocket(Socket paramSocket, String paramString, int paramInt, boolean paramBoolean)
			throws IOException {
		return enableTls12(this.delegate.createSocket(paramSocket, paramString, paramInt, paramBoolean));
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
