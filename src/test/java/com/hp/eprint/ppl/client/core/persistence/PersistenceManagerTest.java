/*
 * Checks PersistenceManager, which keeps one object per class: a read before any write gives null,
 * and a Sample whose name is null does not change the value read back after it. Erasing gives true
 * when something was stored and false when nothing was.
 */
package com.hp.eprint.ppl.client.core.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@RunWith(RobolectricTestRunner.class)
public class PersistenceManagerTest {

    @Root
    public static class Sample {
        @Element
        String name;
    }

    @Test
    public void persistsRetrievesAndErases() {
        PersistenceManager manager = new PersistenceManager(RuntimeEnvironment.getApplication());
        assertNull(manager.retrieveData(Sample.class));
        Sample sample = new Sample();
        sample.name = "printer";
        manager.persistData(Sample.class, sample);
        assertEquals("printer", manager.<Sample>retrieveData(Sample.class).name);
        // new Sample() leaves name null, and the earlier stored "printer" must still be read back
        // after this write.
        manager.persistData(Sample.class, new Sample());
        assertEquals("printer", manager.<Sample>retrieveData(Sample.class).name);
        assertTrue(manager.eraseData(Sample.class));
        assertNull(manager.retrieveData(Sample.class));
        assertFalse(manager.eraseData(Sample.class));
    }
}
