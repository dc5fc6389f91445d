package com.hp.epe.security.network;

/**
 * Interface for async task that will be called out at the end of the onPostExecute method
 * so that the calling Activity implementing it will be signaled.
 *
 */
public interface SslConsultant {

    public void onPostSslVerification(SslType sslType);
}
