/*
 * Saves and loads configuration objects as private app files, one file per class, with the file
 * name taken from the class's simple name plus "_conf_file". persistData turns the object into
 * bytes through SerializationHelper before it opens the file, retrieveData reads the whole file
 * back and deserializes it, and eraseData deletes it. Errors are logged rather than thrown, so
 * callers see only a missing result.
 */
package com.hp.eprint.ppl.client.core.persistence;

import android.content.Context;

import com.hp.eprint.ppl.client.core.serialization.SerializationHelper;
import com.hp.eprint.ppl.client.util.Constants;
import com.hp.eprint.ppl.client.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.util.ByteArrayBuffer;

/**
 * 
 * Simple Persistence manager for storing the configuration of the application.
 * 
 */
public class PersistenceManager {

  /**
   * Android context used to open, read and delete the app's private files.
   */
  Context context;

  public PersistenceManager(Context context) {
	this.context = context;
  }
  
  /**
   * Stores information in appropriate files serialized with Simple
   * 
   * @param data
   */
  public <T> void persistData(Class<? extends T> classParam, T data) {
	String file_name = classParam.getName();
	// For example, a class named com.example.Foo maps to "Foo_conf_file"; persistData,
	// retrieveData and eraseData all build the name this way.
	file_name = file_name.substring(file_name.lastIndexOf('.') + 1) + "_conf_file";
	// A null object returns at once, so the stored file is left unchanged.
	if (file_name == null || data == null) {// fail premature
	  return;
	}
	FileOutputStream fos = null;
	try {
	  // serialized first, so that a failure leaves the stored file as it was
	  byte[] serializedData=SerializationHelper.Serialize(data);	  
	  // MODE_PRIVATE replaces any earlier contents, so the file holds only the latest object.
	  fos = context.openFileOutput(file_name, Context.MODE_PRIVATE);
	  fos.write(serializedData);
	} catch (Exception e) {
	  Log.e(Constants.LOG_TAG,"Error on file handler. ex:"+e.getMessage());
	} finally {
	  if (fos != null) {
		try {
		  fos.close();
		} catch (IOException ioEx) {
		  Log.e(Constants.LOG_TAG,"Error closing stream. ex:"+ioEx.getMessage());
		}
	  }
	}
  }

  /**
   * Retrieves information from serialized files
   * 
   * @param classParam
   */
  public <T> T retrieveData(Class<? extends T> classParam) {
	String file_name = classParam.getName();
	Log.d(Constants.LOG_TAG, "PersistenceManager retrieveData class name = " + file_name);
 	file_name = file_name.substring(file_name.lastIndexOf('.') + 1) + "_conf_file";
	Log.d(Constants.LOG_TAG, "PersistenceManager retrieveData file name = " + file_name);
    T readData = null;
	FileInputStream fis = null;
	try {
	  fis = context.openFileInput(file_name);
	  if (fis != null) {
		// Reads 1024 bytes at a time into a buffer that grows, so files larger than one chunk are
		// read in full.
		byte[] data = new byte[1024];
		ByteArrayBuffer bab = new ByteArrayBuffer(1024);
		int byteCount = 0;
		while ((byteCount = fis.read(data)) != -1) {
		  bab.append(data, 0, byteCount);
		}

		// Deserialize returns null when the XML cannot be read, so a corrupt file gives the same
		// result as a missing one.
		readData = SerializationHelper.Deserialize(classParam, bab.toByteArray());
	  }
	} catch (FileNotFoundException fnfEx) {
	  Log.d(Constants.LOG_TAG, "File" + file_name + "not found. Returning null. " + fnfEx.getMessage());
	  return null;
	} catch (Exception e) {
	  Log.e(Constants.LOG_TAG, "Error reading file. ex:"+ e.getMessage());
	} finally {
	  if (fis != null) {
		try {
		  fis.close();
		} catch (IOException ioEx) {
		  Log.e(Constants.LOG_TAG, "Error closing file. ex:"+ioEx.getMessage());
		}
	  }
	}
	return readData;
  }

  /**
   * Erases the serialized data stored for the given class
   */
  public <T> boolean eraseData(Class<? extends T> classParam) {
	String file_name = classParam.getName();
	file_name = file_name.substring(file_name.lastIndexOf('.') + 1) + "_conf_file";
	// Returns true only when the platform reports that the file was deleted.
	return context.deleteFile(file_name);
  }
}
