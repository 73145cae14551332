/*
 * Parses one veme's JSON object, from a file or from a stream, into a Veme in the form VemeWriter
 * produces. Keys are matched ignoring case, unknown keys are skipped, and an absent key leaves its
 * field null.
 */
package com.teldadex.instaveme.data;

import android.util.JsonReader;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.Date;

public final class VemeReader
{
	private VemeReader()
	{
		// do not allow instantiation of this class
	}

	public static Veme readJson(String inputFile) throws IOException, ParseException
	{
		InputStream inputStream = null;
		try
		{
			inputStream = new FileInputStream(inputFile);
			// The file stream is closed here whatever happens, while the stream overload leaves
			// closing to its caller.
			return readJson(inputStream);
		}
		finally
		{
			if (inputStream != null)
			{
				inputStream.close();
			}
		}
	}

	public static Veme readJson(InputStream inputStream) throws IOException, ParseException
	{
		String vemeId = null;
		String filePath = null;
		String topCaption = null;
		String bottomCaption = null;
		Date dateCreated = null;

		InputStreamReader isr = new InputStreamReader(inputStream,"UTF-8");
		// Decoding is fixed to UTF-8 to match the writer; the reader is never closed, so the
		// caller's stream stays open.
		JsonReader reader = new JsonReader(isr);

		reader.beginObject();

		while (reader.hasNext())
		{
			String name = reader.nextName();
			if (name.equalsIgnoreCase("id"))
			{
				vemeId = reader.nextString();
			}
			else if (name.equalsIgnoreCase("path"))
			{
				filePath = reader.nextString();
			}
			else if (name.equalsIgnoreCase("topCaption"))
			{
				topCaption = reader.nextString();
			}
			else if (name.equalsIgnoreCase("bottomCaption"))
			{
				bottomCaption = reader.nextString();
			}
			else if (name.equalsIgnoreCase("dateCreated"))
			{
				// Text that does not match VEME_DATE_FORMAT throws ParseException out of readJson.
				dateCreated = Veme.VEME_DATE_FORMAT.parse(reader.nextString());
			}
			else
			{
				reader.skipValue();
			}
		}

		// Only checks the closing brace; nothing after the object is read.
		reader.endObject();

		return new Veme(vemeId, filePath, topCaption, bottomCaption, dateCreated);
	}
}
