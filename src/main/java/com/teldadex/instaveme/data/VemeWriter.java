/*
 * Serializes a veme as an indented UTF-8 JSON object with the keys id, path, topCaption,
 * bottomCaption and dateCreated, the form VemeReader parses.
 */
package com.teldadex.instaveme.data;

import android.util.JsonWriter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public final class VemeWriter
{
	private VemeWriter()
	{
		// this class is not allowed to be instantiated
	}

	public static void writeJson(String outputFile, Veme veme) throws IOException
	{
		OutputStream outputStream = null;
		try
		{
			outputStream = new FileOutputStream(outputFile);
			writeJson(outputStream, veme);
		}
		finally
		{
			if (outputStream != null)
			{
				outputStream.flush();
				outputStream.close();
			}
		}
	}

	public static void writeJson(OutputStream outputStream, Veme veme) throws IOException
	{
		OutputStreamWriter osw = new OutputStreamWriter(outputStream, "UTF-8");
		JsonWriter writer = new JsonWriter(osw);
		writer.setIndent("  ");

		String topCaption = veme.getTopCaption();
		String bottomCaption = veme.getBottomCaption();

		writer.beginObject();
		writer.name("id").value(veme.getVemeId());
		writer.name("path").value(veme.getFilePath());
		// Null captions are written as empty strings, so a round trip turns null into "", which
		// getFullCaption treats the same way.
		writer.name("topCaption").value(topCaption != null ? topCaption : "");
		writer.name("bottomCaption").value(bottomCaption != null ? bottomCaption : "");

		String formattedDate = Veme.VEME_DATE_FORMAT.format(veme.getDateCreated());
		writer.name("dateCreated").value(formattedDate);
		writer.endObject();
		// Closing the JsonWriter flushes the buffered text and also closes the given stream, since
		// close passes down through the OutputStreamWriter.
		writer.close();
	}
}
