/*
 * Limits TLS trust to one CA certificate bundled as a raw resource. When the class loads, the
 * certificate is read into an in-memory key store held in a static field. Both setSSLSocketFactory
 * overloads build socket factories from that store. One registers the factory for https on port
 * 443 of an Apache HttpClient, and the other installs it on a single HttpsURLConnection. Failures
 * are logged rather than thrown, so a caller is not told when its client keeps its default
 * settings.
 */
package com.epam.sec.ssl;

import android.content.Context;
import android.util.Log;

import by.istin.android.xcore.ContextHolder;

import com.epam.sec.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;

public class SSLHelper {

    public static final int CA_CERT_RESOURCE = R.raw.ca_cert;
    
    public static final String TAG = SSLHelper.class.getSimpleName();

    // Creating "trusted-only-one-CA" key store
    private static final KeyStore TRUSTED_KEY_STORE = getTrustedKeyStore();

    /**
     * Opens the resource through ContextHolder, and it also runs during static initialisation of
     * this class, so ContextHolder must hold a context before SSLHelper is first touched. Any
     * exception is logged and null is returned.
     */
    public static KeyStore getTrustedKeyStore(){
        KeyStore trustKeyStore = null;
        try {
            // loading CAs from an InputStream
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate ca;
            Context context = ContextHolder.getInstance().getContext();
            InputStream caInput = context.getResources().openRawResource(CA_CERT_RESOURCE);
            try {
                // Reads one certificate from the stream; the cast on the log line holds because
                // the factory was created for X.509.
                ca = cf.generateCertificate(caInput);
                Log.d(TAG, "ca=" + ((X509Certificate) ca).getSubjectDN());
            } finally {
                // Closed in finally, so the resource stream is released even when parsing throws.
                caInput.close();
            }

            String keyStoreType = KeyStore.getDefaultType();
            trustKeyStore = KeyStore.getInstance(keyStoreType);
            // Loading with a null stream and password creates an empty store, which must happen
            // before entries can be set; the bundled CA becomes its only entry, under the alias
            // ca.
            trustKeyStore.load(null, null);
            trustKeyStore.setCertificateEntry("ca", ca);
        }catch (Exception ex) {
            Log.e(TAG, "Cannot load CA certificate from raw resources: " + ex.getMessage());
        }
        return trustKeyStore;
    }


    public static void setSSLSocketFactory(HttpClient httpClient) {
        SSLSocketFactory socketFactory = null;
        try {
            // The store serves as the trust store, so server certificates must chain to the
            // bundled CA, and strict hostname verification also requires the host to match the
            // certificate's names.
            socketFactory = new SSLSocketFactory(TRUSTED_KEY_STORE);
            socketFactory.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
            // Registering under the name https replaces any scheme of that name already in this
            // client's registry, so its https requests on port 443 use this factory.
            httpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", socketFactory , 443));
        }catch (Exception e) {
            Log.e(TAG, "Cannot register custom SSL SocketFactory");
        }
    }

    public static void setSSLSocketFactory(HttpURLConnection httpURLConnection) {
        // Connections that are not HTTPS are left unchanged.
        if (httpURLConnection instanceof HttpsURLConnection) {
            try {
                HttpsURLConnection httpsURLConnection = (HttpsURLConnection) httpURLConnection;

                // We specify that we want the table of certificates to verify server certificate
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                tmf.init(TRUSTED_KEY_STORE);

                // Create an SSL context that uses our TrustManager
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // Null key managers mean no client certificate is offered, and a null SecureRandom
                // uses the default source; the trust managers come from the one-CA store.
                sslContext.init(null, tmf.getTrustManagers(), null);
                javax.net.ssl.SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
                // Set on this connection only, so other HttpsURLConnection instances keep their
                // default factory.
                httpsURLConnection.setSSLSocketFactory(sslSocketFactory);
            }catch (Exception ex) {
                Log.e(TAG, "Cannot setup SSL Socket Factory: " + ex.getMessage());
            }
        }
    }

}
