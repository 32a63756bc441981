/*
 * Fetches one URL with HttpURLConnection. getLength sends a HEAD request for the size, and
 * download streams the body into a file under external storage, reporting each chunk to a
 * ProgressListener and then DONE. The two calls open separate connections, so a caller can size
 * its progress display from getLength before downloading. Every failure in download is swallowed:
 * the caller can tell a finished file from a failed one only by whether DONE arrived.
 */
package com.lanrilio.pictext.widget.download;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file over HTTP into a folder under the external storage directory.
 */
public class FileDownloader {
    /**
     * Reported once more after the file is complete and closed, so a listener that adds every
     * report reaches length + DONE only then.
     */
    public static final int DONE = 1000;

    private final String url;

    /**
     * Receives the byte count of each chunk written.
     */
    public abstract class ProgressListener {
        /**
         * Called on the thread that runs download, once per read with that chunk's count (1 to
         * 8192 bytes), never a running total. Because this is a non-static inner class, each
         * listener needs an enclosing FileDownloader.
         */
        public abstract void setSize(int size);
    }

    public FileDownloader(String url) {
        this.url = url;
    }

    /**
     * The file's length as the server gives it, or -1 when it cannot be asked.
     */
    public int getLength() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("HEAD");
            // getContentLength also gives -1 when the server sends no length header, so -1 does
            // not always mean the request failed.
            return connection.getContentLength();
        } catch (Exception e) {
            return -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Writes the file to savePath + fileName under the external storage directory. When any step
     * fails, the final DONE report is not sent.
     */
    public void download(String savePath, String fileName, ProgressListener listener) {
        HttpURLConnection connection = null;
        try {
            File dir = new File(Environment.getExternalStorageDirectory(), savePath);
            // The result of mkdirs is ignored; if the folder cannot be made, opening the
            // FileOutputStream throws and the catch ends the download.
            dir.mkdirs();
            connection = (HttpURLConnection) new URL(url).openConnection();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(new File(dir, fileName));
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    listener.setSize(count);
                }
            } finally {
                out.close();
                in.close();
            }
            listener.setSize(DONE);
        } catch (Exception e) {
        } finally {
            // The connection is released on every path, including the one where the streams were
            // never opened.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
