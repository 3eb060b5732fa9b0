/*
 * Returns an identifier that stays the same across calls for this app's data. The first call
 * writes a random UUID to a file named INSTALLATION in the app's files directory, and every call
 * returns that file's contents.
 */
package com.selsaro.restforwardtosms.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class Installation {

    /**
     * Synchronized so that two threads cannot both see the file missing and write different UUIDs.
     */
    public static synchronized String id(Context context) {
        File installation = new File(context.getFilesDir(), "INSTALLATION");
        try {
            if (!installation.exists()) {
                FileOutputStream out = new FileOutputStream(installation);
                out.write(UUID.randomUUID().toString().getBytes());
                out.close();
            }
            RandomAccessFile in = new RandomAccessFile(installation, "r");
            byte[] id = new byte[(int) in.length()];
            in.readFully(id);
            in.close();
            return new String(id);
        } catch (IOException e) {
            // Any read or write failure is rethrown unchecked, so callers never get a fallback id.
            throw new RuntimeException(e);
        }
    }
}
