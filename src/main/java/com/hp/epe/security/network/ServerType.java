package com.hp.epe.security.network;

/**
 * Server type enum
 */
public enum ServerType {
    enterprise_master, enterprise_slave, hpac
}
