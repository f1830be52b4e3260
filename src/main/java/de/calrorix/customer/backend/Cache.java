/*
 * Caches Serializable objects as files in a "simple_cache" folder inside the app cache directory,
 * with one file per key, using Java serialization. getFromCache reads back what cacheObject wrote
 * under the same key. Both methods ignore null arguments and print I/O errors instead of throwing,
 * so a failed write only shows up later as a miss. Files in the cache directory can be removed by
 * the system, so callers must treat null as a cache miss.
 */
package de.calrorix.customer.backend;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Cache {
    /**
     * The call does nothing if any argument is null; the key is used directly as the file name.
     */
    public static void cacheObject(Context ctx, String cacheKey, Serializable toCache) {
        if (ctx != null && cacheKey != null && toCache != null) {
            File cacheDir = new File(ctx.getCacheDir(), "simple_cache");
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }

            File cacheFile = new File(cacheDir, cacheKey);

            try {
                if (!cacheFile.exists()) {
                    cacheFile.createNewFile();
                }

                // FileOutputStream truncates an existing file, so a new value fully replaces the
                // old one.
                ObjectOutputStream objectOut = new ObjectOutputStream(new FileOutputStream(cacheFile));
                try {
                    objectOut.writeObject(toCache);
                    objectOut.flush();
                } finally {
                    // Closing the object stream also closes the underlying file stream.
                    objectOut.close();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Returns null for null arguments, a missing file, or any read or deserialization error.
     */
    public static Serializable getFromCache(Context ctx, String cacheKey) {
        if (ctx != null && cacheKey != null) {
            File cacheDir = new File(ctx.getCacheDir(), "simple_cache");
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }

            File cacheFile = new File(cacheDir, cacheKey);
            if (cacheFile.exists()) {
                try (FileInputStream fileIn = new FileInputStream(cacheFile)) {
                    ObjectInputStream objectIn = new ObjectInputStream(fileIn);
                    return (Serializable) objectIn.readObject();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }
}
