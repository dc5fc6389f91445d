package com.hp.epe.security.network;

/**
 * Enum to define the type of ssl connection is will be verified.
 *
 */
public enum SslType {
    /* ssl enabled and certificate from trusted certification authority */
    https_trusted,
    /* ssl enabled and certificate from non trusted certification authority like self signed or other unknown */
    https_self_signed,
    /* ssl enabled but hostname does not match the one defined to certificate */
    https_hostname_does_not_match,
    /* ssl enabled but certificate dates not valid */
    https_certificate_invalid,
    /* not ssl */
    http,
    /* no connection */
    could_not_connect,
    /* internal unexpected exception like default jdk certs deleted */
    unknown
}
