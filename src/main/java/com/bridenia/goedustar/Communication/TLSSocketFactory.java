/*
 * A socket factory that hands every cipher-suite query and every socket creation to a factory
 * built from a default TLS context. Each socket it gets back passes through enableTLS, which
 * narrows an SSLSocket's enabled protocols to TLSv1.2 alone before the caller sees it.
 */
package com.bridenia.goedustar.Communication;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Wraps the default TLS socket factory so that every socket it makes has TLS 1.2 enabled, which
 * older devices leave off by default.
 */
public class TLSSocketFactory extends SSLSocketFactory {
    private SSLSocketFactory internalFactory;

    public TLSSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers, trust managers and random source make the JSSE context use the
        // platform defaults for each, so certificate checking is the same as the default
        // factory's.
        context.init(null, null, null);
        internalFactory = context.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return internalFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return internalFactory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        // The unconnected socket gets its protocols set here, before any connect or handshake, so
        // the restriction holds once it is used.
        return enableTLS(internalFactory.createSocket());
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return enableTLS(internalFactory.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTLS(internalFactory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTLS(internalFactory.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTLS(internalFactory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTLS(internalFactory.createSocket(address, port, localAddress, localPort));
    }

    /**
     * Every createSocket overload funnels through here. Only SSLSocket instances are changed, and
     * any other socket is returned as it came.
     */
    private Socket enableTLS(Socket socket) {
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1.2"});
        }
        return socket;
    }
}
