/*
 * Streams a file as a multipart FileBody while counting every byte written, so another thread can
 * poll progress in kilobytes through getBytesWritten.
 */
package com.raldavo.fm.ngfm.service;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.content.FileBody;

public class FileBodyCounter extends FileBody {
    /**
     * Volatile, so a polling thread sees the count as the writing thread raises it.
     */
    private volatile long byteCount;

    public FileBodyCounter(File file) {
        super(file);
    }


    public int getBytesWritten() {
        // Rounds to whole kilobytes, so 1536 bytes give 1.5 and return 2.
        return Math.round(byteCount*1f/1024);
    }

    @Override
    public void writeTo(final OutputStream out) {
        try {
            super.writeTo(new FilterOutputStream(out) {
                @Override
                public void write(int b) throws IOException {
                    super.write(b);
                    byteCount++;
                }
            });
        } catch (IOException e) {
            // A failed write resets the count to 0 and is rethrown unchecked.
            byteCount = 0;
            throw new RuntimeException(e);
        }
    }
}
