/*
 * Streams one HTTP GET response into a file, checking the status and content type first and
 * reporting byte counts to a ProgressListener, which also sets the buffer size and can cancel. The
 * file is opened only after the checks pass, and the finally blocks close the streams, delete an
 * incomplete file and disconnect on every path.
 */
package com.mivorio.dev914653.app1066587;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP downloads to a file.
 */
public final class FileTransfer {

    public interface ProgressListener {
        /**
         * Told the bytes read so far; returns true to cancel the transfer.
         */
        boolean onProgress(long progressBytes);

        /**
         * Told the length the server gives, or -1 when it gives none.
         */
        void setTotalBytes(long totalBytes);

        /**
         * The size of the buffer to read with.
         */
        int getBufferSize();
    }

    private FileTransfer() {
    }

    /**
     * Downloads url to the file with a GET that asks for acceptHeader. An answer other than 200 or
     * of an unacceptable MIME type fails with an IOException before the file is written. A
     * transfer that fails or is cancelled leaves no file behind.
     */
    public static void download(String url, File to, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // The MIME type is the content type before any parameters, lower-cased:
                // "Audio/MPEG; charset=x" is checked as "audio/mpeg".
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType))
                    throw new IOException("Unacceptable content type " + mimeType + ": " + url);
            }
            // getContentLength gives -1 when the server sends no length.
            listener.setTotalBytes(connection.getContentLength());

            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(to);
            try {
                // progress is told once for each full buffer, and at the end
                byte[] buffer = new byte[listener.getBufferSize()];
                long progress = 0;
                int count = 0;
                boolean cancelled = false;
                while (count != -1 && !cancelled) {
                    int filled = 0;
                    // Each buffer is filled completely before it is written, so progress rises one
                    // buffer at a time: with an 8192-byte buffer, 20000 bytes report 8192, 16384
                    // and 20000, while 16384 bytes report 8192, 16384 and then 16384 again.
                    while (filled < buffer.length && (count = in.read(buffer, filled, buffer.length - filled)) != -1)
                        filled += count;
                    out.write(buffer, 0, filled);
                    progress += filled;
                    cancelled = listener.onProgress(progress);
                }
                // A cancelled transfer stays incomplete, so the finally block deletes its file; an
                // exception also reaches the finally with complete still false.
                complete = !cancelled;
            } finally {
                out.close();
                in.close();
                if (!complete)
                    to.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
