/*
 * Converts objects to and from XML bytes with the Simple XML Persister. Each call builds its own
 * Persister, and both methods are static synchronized, so calls run one at a time. Reading and
 * writing fail differently: a bad read returns null, while a bad write throws.
 */
package com.hp.eprint.ppl.client.core.serialization;

import com.hp.eprint.ppl.client.util.Constants;
import com.hp.eprint.ppl.client.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class SerializationHelper {
	
	/**
	 * Returns null, not an exception, when the bytes do not match the target class, and logs the
	 * error.
	 */
	public static synchronized <T> T Deserialize(Class<? extends T> deserialized, byte[] data) {
		ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
		Serializer s = new Persister();
		T result = null;
		try {
			result = s.read(deserialized, inputStream);
		} catch (Exception e) {
			Log.e(Constants.LOG_TAG, "SerializationHelper::Deserialize " + e.getMessage());
			e.printStackTrace();
		}
		return result;
	}

	public static synchronized <T> byte[] Serialize(T objectData) {
		Serializer serializer = new Persister();
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// The writer uses the platform's default charset. Closing it flushes the buffered text
		// into outputStream before the bytes are taken.
		OutputStreamWriter writer = new OutputStreamWriter(outputStream);
		try {
			serializer.write(objectData, writer);
			writer.close();
		} catch (Exception e) {
			Log.e(Constants.LOG_TAG, "SerializationHelper::Serialize " + e.getMessage());
			e.printStackTrace();
			// Throwing here lets PersistenceManager stop before it opens and truncates the old
			// file.
			throw new IllegalStateException("SerializationHelper::Serialize failed", e);
		}
		byte[] xmlByteArray = outputStream.toByteArray();
		return xmlByteArray;
	}
}
