/*
 * Builds a TLS socket factory from a freshly initialised default context and wraps it so every
 * socket it creates has all its supported protocol versions enabled. Each createSocket overload
 * passes its arguments straight to the delegate and then runs the result through enableTls. The
 * cipher suite queries go to the delegate unchanged. The constructor fails with the checked
 * security exceptions if no TLS context is available.
 */
package com.telterel.cardreader.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory for the app's HTTPS connections: the platform's default TLS context, with every
 * TLS version the socket supports turned on (older Android versions leave TLS 1.1 and 1.2 off).
 */
public class TlsSocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory mDelegate;

    public TlsSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers, trust managers and random source make init use the platform's
        // defaults.
        context.init(null, null, null);
        mDelegate = context.getSocketFactory();
    }

    private Socket enableTls(Socket socket) {
        // A plain socket from the delegate is returned untouched; only an SSLSocket has protocols
        // to set.
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            sslSocket.setEnabledProtocols(sslSocket.getSupportedProtocols());
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return mDelegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return mDelegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // This layered form wraps an already connected socket, such as one opened through a proxy,
        // so it needs the same protocol setup.
        return enableTls(mDelegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls(mDelegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls(mDelegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls(mDelegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls(mDelegate.createSocket(address, port, localAddress, localPort));
    }
}
