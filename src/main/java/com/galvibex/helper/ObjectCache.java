/*
 * Persists objects with Java serialization in app-private files named "obj_cache_" plus the key,
 * so writing and reading must use the same key. A missing file makes reading throw
 * FileNotFoundException, and writing replaces any earlier object under that key.
 */
package com.galvibex.helper;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public final class ObjectCache {
	public static void writeObjectCache(Context ctx, String key, Object object) throws IOException {
		key = "obj_cache_" + key;
		FileOutputStream fos = ctx.openFileOutput(key, Context.MODE_PRIVATE);
		try {
			ObjectOutputStream out = new ObjectOutputStream(fos);
			// Closing the object stream flushes it before the finally closes the file stream.
			out.writeObject(object);
			out.close();
		} finally {
			fos.close();
		}
	}

	public static Object readObjectCache (Context ctx, String key) throws IOException, ClassNotFoundException {
		key = "obj_cache_" + key;
		FileInputStream fis = ctx.openFileInput(key);
		try {
			ObjectInputStream in = new ObjectInputStream(fis);
			Object o = in.readObject();
			in.close();

			return o;
		} finally {
			fis.close();
		}
	}

	public static void deleteObjectCache (Context ctx, String key) throws IOException, ClassNotFoundException {
		key = "obj_cache_" + key;
		ctx.deleteFile(key);
	}

}
