/*
 * Simple framework XML root type with no mapped fields or members.
 */
package com.hp.eprint.ppl.client.operations.envelope;

import org.simpleframework.xml.Root;

@Root
public class ItemList {
}
