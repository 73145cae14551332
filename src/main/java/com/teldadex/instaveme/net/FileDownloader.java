package com.teldadex.instaveme.net;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A downloader that streams an input file from a URL to an output stream.  During downloads,
 * clients can listen to the {@link FileDownloader.OnProgressChangedListener} to get updates as the
 * download proceeds.  At any time, the downloader can be cancelled by calling
 * {@link FileDownloader#cancel()}.
 *
 * @see FileDownloader.OnProgressChangedListener
 */
public class FileDownloader
{
    /**
     * Default size of the buffer used to hold stream data while it is being copied between a URL
     * connection's input stream and the output stream.
     */
    protected static final int DefaultBufferSize = 64 * 1024;

    /**
     * Receives notifications of the progress of a file download.
     */
    public interface OnProgressChangedListener
    {
        /**
         * Called periodically as a file download progresses.
         * @param bytesDownloaded   The number of bytes downloaded up to this point.
         * @param totalSize The total size of the file being downloaded.
         */
        void onProgressChanged(long bytesDownloaded, long totalSize);
    }

    /**
     * Receives notifications when a download is completed.
     */
    public interface OnCompletedListener {
        /**
         * Called when a file download is completed.
         * @param httpStatusCode    The HTTP status code indicating success or failure of the download
         * requested from the server.
         * @param totalSize The total size of the downloaded file in bytes.
         */
        void onCompleted(int httpStatusCode, long totalSize);
    }

    /**
     * Receives notifications of the progress of a file download.
     */
    protected OnProgressChangedListener progressListener;
    protected OnCompletedListener completedListener;
    protected OutputStream outputStream;
    protected volatile boolean cancelled;
    /** True when the downloader opened the output stream itself, and so closes it. */
    protected boolean closesOutputStream;
    
    public FileDownloader(String destinationPath) throws IOException {
        this(destinationPath, false);
    }

    /**
     * Initializes a downloader that writes to a file it opens itself and closes once
     * {@link #downloadFile(String)} ends.
     */
    public FileDownloader(String destinationPath, boolean append) throws IOException {
        this(new FileOutputStream(destinationPath, append));
        closesOutputStream = true;
    }

    /**
     * Initializes a downloader that writes downloaded data to the specified stream.
     * @param outputStream The stream receiving the downloaded data.
     */
    public FileDownloader(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Assigns a listener to receive file download progress notifications.
     * @param listener A class implementing {@link FileDownloader.OnProgressChangedListener} that
     * need not be thread-safe as notifications are received in the calling thread.
     * @see FileDownloader.OnProgressChangedListener
     */
    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        progressListener = listener;
    }

    /**
     * Assigns a listener to receive download completion notifications.
     * @param listener A class implementing {@link FileDownloader.OnCompletedListener} that need not
     * be thread-safe as notifications are received in the calling thread.
     * @see FileDownloader.OnCompletedListener
     */
    public void setOnCompletedListener(OnCompletedListener listener) {
        completedListener = listener;
    }

    /**
     * Downloads the file in {@code fileURLString} to the output stream and notifies listeners
     * of the operation's progress if a listener is assigned.
     * @param fileURLString The URL of the file to be downloaded.
     * @throws IOException
     */
    public void downloadFile(String fileURLString) throws IOException {
        downloadFile(fileURLString, DefaultBufferSize);
    }

    /**
     * Downloads the file in {@code fileURLString} to the output stream and notifies listeners
     * of the operation's progress if a listener is assigned.
     * @param fileURLString The URL of the file to be downloaded.
     * @param bufferSize The size of the buffer in bytes used to hold the input as it is being copied to the
     * output stream.
     * @throws IOException
     */
    public void downloadFile(String fileURLString, int bufferSize) throws IOException {
        InputStream inputStream = null;
        HttpURLConnection urlConnection = null;
        try {
            // Initialize the remote connection, capturing important details about the file being
            // downloaded.
            URL url = new URL(fileURLString);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();
            int httpStatusCode = urlConnection.getResponseCode();
            // An error status makes getInputStream throw, so the listener hears it, with nothing
            // downloaded, before that.
            if (httpStatusCode >= 400 && null != completedListener)
                completedListener.onCompleted(httpStatusCode, 0);

            // Copy the input stream to the output stream, reporting periodic progress changes if there
            // is a listener assigned.
            inputStream = urlConnection.getInputStream();
            // getContentLength returns -1 when the server sends no length, so listeners may
            // receive -1 as totalSize.
            long totalSize = urlConnection.getContentLength();
            long totalBytesWritten = 0;
            byte[] buffer = new byte[bufferSize];
            // cancelled is checked once per buffer, so cancel takes effect after the current read;
            // it is not reset, so this downloader stays cancelled for later calls.
            while (!cancelled) {
                // Blocks until data, end of stream or an IOException.
                int numberOfBytesRead = inputStream.read(buffer);
                if (numberOfBytesRead == -1)
                    break;
                else {
                    // The output stream is not flushed here; a stream passed in is the caller's to close.
                    outputStream.write(buffer, 0, numberOfBytesRead);

                    totalBytesWritten += numberOfBytesRead;
                    if (null != progressListener)
                        progressListener.onProgressChanged(totalBytesWritten, totalSize);
                }
            }

            // Report completion to all listeners.
            if (null != completedListener) {
                // Also called after a cancel, with totalSize being the expected length rather than
                // the bytes written.
                completedListener.onCompleted(httpStatusCode, totalSize);
            }
        }
        finally {
            // Make sure that all open streams and connections are properly closed.
            if (null != inputStream) {
                try {
                    inputStream.close();
                }
                catch (IOException exception) {
                }
            }
            if (null != urlConnection) {
                urlConnection.disconnect();
            }
            if (closesOutputStream) {
                try {
                    outputStream.close();
                }
                catch (IOException exception) {
                }
            }
        }
    }

    /**
     * Stops the download in progress at the next available opportunity.  The data already written
     * to the output stream is kept.
     */
    public void cancel() {
        cancelled = true;
    }
}
