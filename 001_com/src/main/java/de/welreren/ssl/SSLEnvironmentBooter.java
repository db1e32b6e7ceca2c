package de.welreren.ssl;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Logger;

/**
 * Richtet die SSL-Umgebung der JVM ein, die ausgehende https/SSL-Verbindungen benutzen
 * (HttpsURLConnection und der Default-SSLContext):
 * <ul>
 * <li>optional ein eigener Trust-Store (javax.net.ssl.trustStore / trustStorePassword),</li>
 * <li>ohne Validierung werden alle Zertifikate und Host-Namen akzeptiert,</li>
 * <li>eigene Protokolle (z.B. "TLSv1.2") werden für die erzeugten Sockets eingeschaltet.</li>
 * </ul>
 */
public class SSLEnvironmentBooter {

    private static final Logger log = Logger.getLogger(SSLEnvironmentBooter.class);

    private boolean validation = true;
    private String trustStoreFile;
    private String trustStorePassword;
    private String[] customProtocols;

    public SSLEnvironmentBooter withValidation(boolean aValidation) {
        this.validation = aValidation;
        return this;
    }

    public SSLEnvironmentBooter withTrustStoreFile(String aTrustStoreFile) {
        this.trustStoreFile = aTrustStoreFile;
        return this;
    }

    public SSLEnvironmentBooter withTrustStorePassword(String aTrustStorePassword) {
        this.trustStorePassword = aTrustStorePassword;
        return this;
    }

    public SSLEnvironmentBooter withCustomProtocols(String[] aProtocols) {
        this.customProtocols = aProtocols;
        return this;
    }

    /**
     * The effects are JVM-wide: system properties, the default SSLContext and the
     * HttpsURLConnection defaults change for all later connections.
     */
    public void boot() throws Exception {
        if (trustStoreFile != null) {
            // A given but missing trust-store fails boot before any global setting is changed.
            if (!new File(trustStoreFile).isFile()) {
                throw new IOException("trust-store not found: " + trustStoreFile);
            }
            // This is set before context.init, so the default trust manager created there reads
            // this store.
            System.setProperty("javax.net.ssl.trustStore", trustStoreFile);
            if (trustStorePassword != null) {
                System.setProperty("javax.net.ssl.trustStorePassword", trustStorePassword);
            }
        }

        SSLContext context = SSLContext.getInstance("TLS");
        // With null, init uses the JVM's default trust managers; with validation off, every
        // certificate chain is accepted.
        TrustManager[] trustManagers = validation ? null : new TrustManager[] { new AcceptAllTrustManager() };
        context.init(null, trustManagers, null);

        // This may throw when none of the chosen protocols is supported, before the default
        // context is replaced but after the trust-store properties are set.
        String[] protocols = getProtocols(context);
        if (protocols != null) {
            // HttpsURLConnection reads https.protocols, and the socket factory below also sets the
            // protocols on each socket.
            System.setProperty("https.protocols", join(protocols));
        }

        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(new ProtocolSocketFactory(context.getSocketFactory(), protocols));
        if (!validation) {
            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                public boolean verify(String aHostname, SSLSession aSession) {
                    return true;
                }
            });
        }
        log.info("ssl environment booted: validation=" + validation + ", protocols="
                + (protocols == null ? "default" : join(protocols)));
    }

    /**
     * Die gewünschten Protokolle, soweit die JVM sie kennt; null = die Vorgabe der JVM.
     */
    private String[] getProtocols(SSLContext aContext) {
        if (customProtocols == null || customProtocols.length == 0) {
            return null;
        }
        // Names are trimmed and compared case-sensitively. Blank entries are skipped and
        // unsupported ones are only logged.
        List<String> supported = Arrays.asList(aContext.getSupportedSSLParameters().getProtocols());
        List<String> result = new ArrayList<String>();
        for (String protocol : customProtocols) {
            if (protocol == null || protocol.trim().length() == 0) {
                continue;
            }
            if (supported.contains(protocol.trim())) {
                result.add(protocol.trim());
            } else {
                log.warn("ssl protocol not supported by this jvm: " + protocol);
            }
        }
        // This fails only when every entry was blank or unsupported; a null or empty list means
        // the JVM default.
        if (result.isEmpty()) {
            throw new IllegalArgumentException("none of the ssl protocols " + Arrays.toString(customProtocols) + " is supported, supported are " + supported);
        }
        return result.toArray(new String[result.size()]);
    }

    private static String join(String[] aValues) {
        StringBuilder buf = new StringBuilder();
        for (String value : aValues) {
            if (buf.length() > 0) {
                buf.append(',');
            }
            buf.append(value);
        }
        return buf.toString();
    }

    /**
     * Accepts any chain without checks and names no issuers; it is used only when validation is
     * off.
     */
    private static class AcceptAllTrustManager implements X509TrustManager {
        public void checkClientTrusted(X509Certificate[] aChain, String aAuthType) {
        }

        public void checkServerTrusted(X509Certificate[] aChain, String aAuthType) {
        }

        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    /** setzt auf jedem erzeugten Socket die gewählten Protokolle */
    private static class ProtocolSocketFactory extends SSLSocketFactory {
        private final SSLSocketFactory delegate;
        private final String[] protocols;

        ProtocolSocketFactory(SSLSocketFactory aDelegate, String[] aProtocols) {
            this.delegate = aDelegate;
            this.protocols = aProtocols;
        }

        private Socket configure(Socket aSocket) {
            // With no chosen protocols, or for a socket that is not an SSLSocket, the delegate's
            // setting stays.
            if (protocols != null && aSocket instanceof SSLSocket) {
                ((SSLSocket) aSocket).setEnabledProtocols(protocols);
            }
            return aSocket;
        }

        public String[] getDefaultCipherSuites() {
            return delegate.getDefaultCipherSuites();
        }

        public String[] getSupportedCipherSuites() {
            return delegate.getSupportedCipherSuites();
        }

        public Socket createSocket(Socket aSocket, String aHost, int aPort, boolean aAutoClose) throws IOException {
            return configure(delegate.createSocket(aSocket, aHost, aPort, aAutoClose));
        }

        /**
         * The unconnected socket is configured too, so the protocols apply when it is connected
         * later.
         */
        public Socket createSocket() throws IOException {
            return configure(delegate.createSocket());
        }

        public Socket createSocket(String aHost, int aPort) throws IOException {
            return configure(delegate.createSocket(aHost, aPort));
        }

        public Socket createSocket(String aHost, int aPort, InetAddress aLocalHost, int aLocalPort) throws IOException {
            return configure(delegate.createSocket(aHost, aPort, aLocalHost, aLocalPort));
        }

        public Socket createSocket(InetAddress aHost, int aPort) throws IOException {
            return configure(delegate.createSocket(aHost, aPort));
        }

        public Socket createSocket(InetAddress aAddress, int aPort, InetAddress aLocalAddress, int aLocalPort) throws IOException {
            return configure(delegate.createSocket(aAddress, aPort, aLocalAddress, aLocalPort));
        }
    }
}
