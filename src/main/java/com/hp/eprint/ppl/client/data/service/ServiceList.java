/*
 * Simple framework XML root type with no mapped fields or members.
 */
package com.hp.eprint.ppl.client.data.service;

import org.simpleframework.xml.Root;

@Root
public class ServiceList {
}
