package com.teldadex.instaveme.io;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Pattern;

/**
 * Contains low-level file access utility methods.
 */
public final class FileUtils {
    private FileUtils() {}

    private static final String TAG = "InstaVeme";
    public static final String TEMPORARY_DIRECTORY_NAME = "temp";
    public static final int COPY_BUFFER_SIZE = 64 * 1024;

    /**
     * Enumerates files in {@code path} whose name matches the regular expression pattern {@code filter}.
     * @param path	The folder whose contents are to be enumerated.
     * @param filter	A regular expression pattern indicating matching files.
     * @return	An array containing the files that meet the specified conditions.
     */
    public static File[] listFilesMatchingPattern(String path, String filter) {
        return listFilesMatchingPattern(new File(path), filter);
    }

    /**
     * Enumerates files in {@code directory} whose name matches the regular expression pattern {@code filter}.
     * @param directory	The folder whose contents are to be enumerated.
     * @param filter	A regular expression pattern indicating matching files.
     * @return	An array containing the files that meet the specified conditions.
     */
    public static File[] listFilesMatchingPattern(File directory, String filter) {
        final Pattern pattern = Pattern.compile(filter);
        File[] files = directory.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // matches() requires the whole file name to match, not just a substring.
                return pattern.matcher(pathname.getName()).matches();
            }

        });
        // Null when directory does not exist or is not a directory.
        return files;
    }

	/**
	 * Gets the folder containing the application's external files as a File object from the specified context.
     *
	 * @param context	A context used to find the storage folder.
	 * @return	A {@link File} that points to a folder where the application's external files are located.
	 */
	public static File getStorageRootDirectory(Context context) {
        // getExternalFilesDir returns null when external storage is unavailable, which makes
        // mkdirs throw.
        File directory = context.getExternalFilesDir("");
        directory.mkdirs();
        return directory;
    }

    /**
	 * Gets the folder containing the application's external temporary storage files as a File object from the specified context.
     *
	 * @param context	A context used to find the temporary directory.
	 * @return	A {@link File} that points to a folder where the application's temporary files are located.
	 */
    public static File getTemporaryStorageDirectory(Context context) {
        // Null when external storage is unavailable; new File then resolves "temp" relative to the
        // working directory.
        File directory = context.getExternalCacheDir();
        File temporaryDirectory = new File(directory, TEMPORARY_DIRECTORY_NAME);
        temporaryDirectory.mkdirs();
        return temporaryDirectory;
    }

	/**
	 * Gets the specified filename as a File object inside the storage folder
     *
	 * @param context	A context used to find the storage folder.
	 * @param filename	A string containing the name of the file for which a {@link File} should be created.
	 * @return	A {@link File} that points to a file in the application's storage folder.
	 */
	public static File getStorageFile(Context context, String filename) {
		File directory = getStorageRootDirectory(context);
		directory.mkdirs();

        File file = new File(directory, filename);
		return file;
	}
	
	/**
	 * Gets the specified filename as a File object inside the temporary storage folder
     *
	 * @param context	A context used to find the temporary storage folder.
	 * @param filename	A string containing the name of the file for which a {@link File} should be created.
	 * @return	A {@link File} that points to a file in the application's temporary storage folder.
	 */
	public static File getTemporaryFile(Context context, String filename) {
		File directory = getTemporaryStorageDirectory(context);
		directory.mkdirs();

        File file = new File(directory, filename);
		return file;
	}
	
	/**
	 * Deletes all files and subfolders in InstaVeme's temporary directory.
     * @param context	An application context used to locate the temporary storage folder.
     */
	public static void deleteTemporaryFiles(Context context) {
		Log.i(TAG, "deleting temporary files...");
		File temporaryFolder = getTemporaryStorageDirectory(context);
		// Removes the temp folder itself too; getTemporaryStorageDirectory recreates it on the
		// next call.
		deleteRecursive(temporaryFolder);
	}
	
	/**
	 * Deletes the specified file or folder, recursing into subfolders.
     * @param filePath	The file or folder to delete.
     */
	public static void deleteRecursive(File filePath) {
	    if (filePath.isDirectory()) {
	    	File[] files = filePath.listFiles();
	        // listFiles returns null if the folder cannot be read, which would throw here.
	        for (File child : files) {
	            deleteRecursive(child);
            }
        }

        Log.v(TAG, String.format("deleting file '%s'", filePath.getPath()));
	    // A directory is deleted only after its children, since delete fails on a non-empty
	    // folder; the result is ignored.
	    filePath.delete();
	}

    /**
     * Copies data from {@code input} to {@code output} using a buffer of {@code bufferSize} bytes.
     * @param input
     * @param output
     * @param bufferSize
     * @throws IOException
     */
    public static void copyStream(InputStream input, OutputStream output, int bufferSize) throws IOException {
        // bufferSize must be positive; neither stream is closed or flushed here.
        byte[] buffer = new byte[bufferSize];
        int count;
        // read returns -1 only at end of stream; count may be less than the buffer size, so only
        // count bytes are written.
        while ((count = input.read(buffer)) != -1) {
            output.write(buffer, 0, count);
        }
    }
}
