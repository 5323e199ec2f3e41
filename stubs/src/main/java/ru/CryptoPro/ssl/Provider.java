/*
 * Stand-in for the crypto-provider library's JCA TLS provider "JTLS" (the library can't be had
 * here). TrustManagerFactory "GostX509" is SunJSSE's PKIX over the KeyStore given. SSLContext
 * "GostTLS" is the platform's "TLS" context (no provider named: Conscrypt under Robolectric when
 * on, else SunJSSE); its client sockets accept and report the GOST cipher-suite names below on
 * top of their own, and run the handshake with their own suites.
 */
package ru.CryptoPro.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketOption;
import java.nio.channels.SocketChannel;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.KeyManager;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.TrustManagerFactorySpi;

public final class Provider extends java.security.Provider {
    static final List<String> GOST_SUITES = Arrays.asList("TLS_GOSTR341112_256_WITH_KUZNYECHIK_CTR_OMAC",
            "TLS_GOSTR341112_256_WITH_MAGMA_CTR_OMAC", "TLS_CIPHER_2012", "TLS_CIPHER_2001");

    public Provider() {
        super("JTLS", "1.0", "Stand-in: GostX509 trust manager, GostTLS context");
        put("TrustManagerFactory.GostX509", GostX509.class.getName());
        put("SSLContext.GostTLS", GostTLS.class.getName());
    }

    static String[] withGost(String[] own, List<String> gost) {
        List<String> all = new ArrayList<>(Arrays.asList(own));
        all.addAll(gost);
        return all.toArray(new String[0]);
    }

    public static final class GostX509 extends TrustManagerFactorySpi {
        private final TrustManagerFactory pkix;

        public GostX509() throws GeneralSecurityException {
            pkix = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        }

        @Override
        protected void engineInit(KeyStore keyStore) throws KeyStoreException { pkix.init(keyStore); }

        @Override
        protected void engineInit(ManagerFactoryParameters parameters) throws InvalidAlgorithmParameterException {
            pkix.init(parameters);
        }

        @Override
        protected TrustManager[] engineGetTrustManagers() { return pkix.getTrustManagers(); }
    }

    public static final class GostTLS extends SSLContextSpi {
        private final SSLContext tls;

        public GostTLS() throws GeneralSecurityException {
            tls = SSLContext.getInstance("TLS");
        }

        @Override
        protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom random) throws KeyManagementException {
            tls.init(km, tm, random);
        }

        @Override
        protected SSLSocketFactory engineGetSocketFactory() {
            return new GostSocketFactory(tls.getSocketFactory());
        }

        @Override
        protected SSLServerSocketFactory engineGetServerSocketFactory() { return tls.getServerSocketFactory(); }
        @Override
        protected SSLEngine engineCreateSSLEngine() { return tls.createSSLEngine(); }
        @Override
        protected SSLEngine engineCreateSSLEngine(String host, int port) { return tls.createSSLEngine(host, port); }
        @Override
        protected SSLSessionContext engineGetServerSessionContext() { return tls.getServerSessionContext(); }
        @Override
        protected SSLSessionContext engineGetClientSessionContext() { return tls.getClientSessionContext(); }
        @Override
        protected SSLParameters engineGetDefaultSSLParameters() { return tls.getDefaultSSLParameters(); }
        @Override
        protected SSLParameters engineGetSupportedSSLParameters() { return tls.getSupportedSSLParameters(); }
    }

    static final class GostSocketFactory extends SSLSocketFactory {
        private final SSLSocketFactory factory;

        GostSocketFactory(SSLSocketFactory factory) {
            this.factory = factory;
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return withGost(factory.getDefaultCipherSuites(), GOST_SUITES);
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return withGost(factory.getSupportedCipherSuites(), GOST_SUITES);
        }

        @Override
        public Socket createSocket() throws IOException {
            return new GostSocket((SSLSocket) factory.createSocket());
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            return new GostSocket((SSLSocket) factory.createSocket(socket, host, port, autoClose));
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return new GostSocket((SSLSocket) factory.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return new GostSocket((SSLSocket) factory.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return new GostSocket((SSLSocket) factory.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return new GostSocket((SSLSocket) factory.createSocket(address, port, localAddress, localPort));
        }
    }

    /**
     * Passes every call to the real socket, except that the GOST names are reported as supported
     * and (until set otherwise) enabled, and are kept out of what the real socket is given: when
     * only GOST names are set, the real socket keeps the suites it had at first.
     */
    static final class GostSocket extends SSLSocket {
        private final SSLSocket socket;
        private final String[] ownSuites;
        private List<String> gostSuites = GOST_SUITES;

        GostSocket(SSLSocket socket) {
            this.socket = socket;
            ownSuites = socket.getEnabledCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return withGost(socket.getSupportedCipherSuites(), GOST_SUITES);
        }

        @Override
        public String[] getEnabledCipherSuites() {
            return withGost(socket.getEnabledCipherSuites(), gostSuites);
        }

        @Override
        public void setEnabledCipherSuites(String[] suites) {
            List<String> real = new ArrayList<>(Arrays.asList(suites));
            real.removeAll(GOST_SUITES);
            List<String> gost = new ArrayList<>(Arrays.asList(suites));
            gost.retainAll(GOST_SUITES);
            gostSuites = gost;
            // The GOST names never reach the real socket, so in this stub a handshake cannot
            // settle on a GOST suite. The library's JTLS provider exists to negotiate GOST suites.
            socket.setEnabledCipherSuites(real.isEmpty() ? ownSuites : real.toArray(new String[0]));
        }

        @Override
        public String[] getSupportedProtocols() { return socket.getSupportedProtocols(); }
        @Override
        public String[] getEnabledProtocols() { return socket.getEnabledProtocols(); }
        @Override
        public void setEnabledProtocols(String[] protocols) { socket.setEnabledProtocols(protocols); }
        @Override
        public SSLSession getSession() { return socket.getSession(); }
        @Override
        public SSLSession getHandshakeSession() { return socket.getHandshakeSession(); }

        @Override
        public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
            socket.addHandshakeCompletedListener(listener);
        }

        @Override
        public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
            socket.removeHandshakeCompletedListener(listener);
        }

        @Override
        public void startHandshake() throws IOException { socket.startHandshake(); }
        @Override
        public void setUseClientMode(boolean mode) { socket.setUseClientMode(mode); }
        @Override
        public boolean getUseClientMode() { return socket.getUseClientMode(); }
        @Override
        public void setNeedClientAuth(boolean need) { socket.setNeedClientAuth(need); }
        @Override
        public boolean getNeedClientAuth() { return socket.getNeedClientAuth(); }
        @Override
        public void setWantClientAuth(boolean want) { socket.setWantClientAuth(want); }
        @Override
        public boolean getWantClientAuth() { return socket.getWantClientAuth(); }
        @Override
        public void setEnableSessionCreation(boolean flag) { socket.setEnableSessionCreation(flag); }
        @Override
        public boolean getEnableSessionCreation() { return socket.getEnableSessionCreation(); }
        @Override
        public SSLParameters getSSLParameters() { return socket.getSSLParameters(); }
        @Override
        public void setSSLParameters(SSLParameters parameters) { socket.setSSLParameters(parameters); }
        @Override
        public String getApplicationProtocol() { return socket.getApplicationProtocol(); }
        @Override
        public String getHandshakeApplicationProtocol() { return socket.getHandshakeApplicationProtocol(); }

        @Override
        public void setHandshakeApplicationProtocolSelector(BiFunction<SSLSocket, List<String>, String> selector) {
            socket.setHandshakeApplicationProtocolSelector(selector);
        }

        @Override
        public BiFunction<SSLSocket, List<String>, String> getHandshakeApplicationProtocolSelector() {
            return socket.getHandshakeApplicationProtocolSelector();
        }

        @Override
        public void connect(SocketAddress endpoint) throws IOException { socket.connect(endpoint); }
        @Override
        public void connect(SocketAddress endpoint, int timeout) throws IOException { socket.connect(endpoint, timeout); }
        @Override
        public void bind(SocketAddress bindpoint) throws IOException { socket.bind(bindpoint); }
        @Override
        public InetAddress getInetAddress() { return socket.getInetAddress(); }
        @Override
        public InetAddress getLocalAddress() { return socket.getLocalAddress(); }
        @Override
        public int getPort() { return socket.getPort(); }
        @Override
        public int getLocalPort() { return socket.getLocalPort(); }
        @Override
        public SocketAddress getRemoteSocketAddress() { return socket.getRemoteSocketAddress(); }
        @Override
        public SocketAddress getLocalSocketAddress() { return socket.getLocalSocketAddress(); }
        @Override
        public SocketChannel getChannel() { return socket.getChannel(); }
        @Override
        public InputStream getInputStream() throws IOException { return socket.getInputStream(); }
        @Override
        public OutputStream getOutputStream() throws IOException { return socket.getOutputStream(); }
        @Override
        public void setTcpNoDelay(boolean on) throws SocketException { socket.setTcpNoDelay(on); }
        @Override
        public boolean getTcpNoDelay() throws SocketException { return socket.getTcpNoDelay(); }
        @Override
        public void setSoLinger(boolean on, int linger) throws SocketException { socket.setSoLinger(on, linger); }
        @Override
        public int getSoLinger() throws SocketException { return socket.getSoLinger(); }
        @Override
        public void sendUrgentData(int data) throws IOException { socket.sendUrgentData(data); }
        @Override
        public void setOOBInline(boolean on) throws SocketException { socket.setOOBInline(on); }
        @Override
        public boolean getOOBInline() throws SocketException { return socket.getOOBInline(); }
        @Override
        public void setSoTimeout(int timeout) throws SocketException { socket.setSoTimeout(timeout); }
        @Override
        public int getSoTimeout() throws SocketException { return socket.getSoTimeout(); }
        @Override
        public void setSendBufferSize(int size) throws SocketException { socket.setSendBufferSize(size); }
        @Override
        public int getSendBufferSize() throws SocketException { return socket.getSendBufferSize(); }
        @Override
        public void setReceiveBufferSize(int size) throws SocketException { socket.setReceiveBufferSize(size); }
        @Override
        public int getReceiveBufferSize() throws SocketException { return socket.getReceiveBufferSize(); }
        @Override
        public void setKeepAlive(boolean on) throws SocketException { socket.setKeepAlive(on); }
        @Override
        public boolean getKeepAlive() throws SocketException { return socket.getKeepAlive(); }
        @Override
        public void setTrafficClass(int tc) throws SocketException { socket.setTrafficClass(tc); }
        @Override
        public int getTrafficClass() throws SocketException { return socket.getTrafficClass(); }
        @Override
        public void setReuseAddress(boolean on) throws SocketException { socket.setReuseAddress(on); }
        @Override
        public boolean getReuseAddress() throws SocketException { return socket.getReuseAddress(); }
        @Override
        public void close() throws IOException { socket.close(); }
        @Override
        public void shutdownInput() throws IOException { socket.shutdownInput(); }
        @Override
        public void shutdownOutput() throws IOException { socket.shutdownOutput(); }
        @Override
        public boolean isConnected() { return socket.isConnected(); }
        @Override
        public boolean isBound() { return socket.isBound(); }
        @Override
        public boolean isClosed() { return socket.isClosed(); }
        @Override
        public boolean isInputShutdown() { return socket.isInputShutdown(); }
        @Override
        public boolean isOutputShutdown() { return socket.isOutputShutdown(); }

        @Override
        public void setPerformancePreferences(int connectionTime, int latency, int bandwidth) {
            socket.setPerformancePreferences(connectionTime, latency, bandwidth);
        }

        @Override
        public <T> Socket setOption(SocketOption<T> name, T value) throws IOException {
            socket.setOption(name, value);
            return this;
        }

        @Override
        public <T> T getOption(SocketOption<T> name) throws IOException { return socket.getOption(name); }
        @Override
        public Set<SocketOption<?>> supportedOptions() { return socket.supportedOptions(); }
        @Override
        public String toString() { return socket.toString(); }
    }
}
