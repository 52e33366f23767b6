/*
 * Builds, once per process, an SSL socket factory backed by the platform's default X509 trust
 * manager and installs it, together with that same manager, on copies of OkHttp clients. The trust
 * manager, SSLContext and socket factory are static fields created during class initialisation in
 * that order, so a failure in any of them surfaces as an error on the first use of the class.
 */
package es.zaltaren.sdk.communication.endpoints.tls;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public class DefaultTrustSsl {

  private static final String TAG = "a";

  // Checks certificate chains against the platform's default trust store.
  private static final TrustManager[] trustManagers = new TrustManager[]{
          defaultTrustManager()
  };

  /**
   * Takes the first X509 manager from the platform default factory; with no key store passed, the
   * system CA set is used. Any failure here aborts class initialisation.
   */
  private static X509TrustManager defaultTrustManager() {
    try {
      TrustManagerFactory factory =
              TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      factory.init((KeyStore) null);
      for (TrustManager manager : factory.getTrustManagers()) {
        if (manager instanceof X509TrustManager) {
          return (X509TrustManager) manager;
        }
      }
      throw new IllegalStateException("No X509TrustManager available");
    } catch (NoSuchAlgorithmException | KeyStoreException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Static fields initialise in source order, so trustManagers must stay above this block and
   * socketFactory below it.
   */
  private static final SSLContext sslContext;

  static {
    try {
      sslContext = SSLContext.getInstance("SSL");
      // The null key managers argument leaves key management to the provider's default, and the
      // trust decisions come from trustManagers.
      sslContext.init(null, trustManagers, new SecureRandom());
    } catch (NoSuchAlgorithmException | KeyManagementException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Built once and shared by every client that withDefaultTrust returns.
   */
  private static final SSLSocketFactory socketFactory = sslContext.getSocketFactory();

  /**
   * Returns a copy of the client that checks certificates against the platform's default trust store.
   */
  public static OkHttpClient withDefaultTrust(OkHttpClient client) {
    // newBuilder leaves the given client unchanged; the returned copy shares its pools.
    OkHttpClient.Builder builder = client.newBuilder();
    // The trust manager passed must be the one the socket factory was built with.
    builder.sslSocketFactory(socketFactory, (X509TrustManager) trustManagers[0]);
    // The copy keeps every other setting of the given client.
    return builder.build();
  }

}
