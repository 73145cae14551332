/*
 * Downloads a URL's body into memory and returns it as a UTF-8 string, delegating the transfer to
 * a FileDownloader that writes into this object's byte buffer; cancel forwards to that downloader.
 */
package com.teldadex.instaveme.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Scanner;

public class StringDownloader {
    protected FileDownloader innerDownloader;
    protected ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

    public StringDownloader() {
        innerDownloader = new FileDownloader(outputStream);
    }

    public String downloadString(String urlString) throws IOException {
        innerDownloader.downloadFile(urlString);
        ByteArrayInputStream in = new ByteArrayInputStream(outputStream.toByteArray());
        Scanner scanner = new Scanner(in, "UTF-8");
        // The \A delimiter matches only at the start of input, so next() returns the whole text as
        // one token.
        return scanner.useDelimiter("\\A").next();
    }

    public void cancel() {
        innerDownloader.cancel();
    }

}
