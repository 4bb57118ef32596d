/*
 * Hands every certificate check and the accepted-issuer list to the first X509 trust manager that
 * the platform's default trust manager factory provides, so these HTTPS connections decide trust
 * as the platform's default trust store would.
 */
package com.teltario.supernotepro.sync;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust decisions for the storage service's HTTPS connections, taken by the platform's default
 * trust store.
 */
final class SyncTrustManager implements X509TrustManager {
    private final X509TrustManager platform;

    SyncTrustManager(SyncService service) throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null key store makes the factory load the platform's default trust store.
        factory.init((KeyStore) null);
        X509TrustManager found = null;
        // Only the first X509 manager found is kept, and any managers of other types in the array
        // are skipped.
        for (TrustManager tm : factory.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                found = (X509TrustManager) tm;
                break;
            }
        }
        // Without an X509 manager, construction fails, so platform is never null in the methods
        // below.
        if (found == null)
            throw new KeyStoreException("no X509 trust manager");
        this.platform = found;
    }

    @Override
    public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        platform.checkClientTrusted(chain, authType);
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // A chain the platform rejects throws its CertificateException here unchanged.
        platform.checkServerTrusted(chain, authType);
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        return platform.getAcceptedIssuers();
    }
}
