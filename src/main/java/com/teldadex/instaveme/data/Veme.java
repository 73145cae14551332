/*
 * Holds one veme's metadata: an id, a video file name relative to the veme's own folder, two
 * captions and a creation date, plus a repository root that is set after construction. The full
 * path, a cropped preview frame and the joined caption are all derived from these fields.
 * createVeme gives a new veme a random UUID and the current time, and VEME_DATE_FORMAT is the text
 * form of the date that the JSON reader and writer share.
 */
package com.teldadex.instaveme.data;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.teldadex.instaveme.imaging.BitmapUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public final class Veme
{
	public static final String VEME_INFO_FILE = "veme.json";
	public static final String VEME_VIDEO_FILE = "veme.mp4";
	public static final SimpleDateFormat VEME_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private String vemeId;
	private String filePath;
	private String topCaption;
	private String bottomCaption;
	private Date dateCreated;
	private String repositoryPath;

	public Veme(String vemeId, String filePath, String topCaption, String bottomCaption, Date dateCreated)
	{
		this.vemeId = vemeId;
		this.filePath = filePath;
		this.topCaption = topCaption;
		this.bottomCaption = bottomCaption;
		this.dateCreated = dateCreated;
	}

	public String getVemeId()
	{
		return vemeId;
	}

	public String getFilePath()
	{
		return filePath;
	}

	public String getTopCaption()
	{
		return topCaption;
	}

	public String getBottomCaption()
	{
		return bottomCaption;
	}

	public String getFullCaption()
	{
		boolean hasTopCaption = this.getTopCaption() != null && this.getTopCaption().trim().length() > 0;
		boolean hasBottomCaption = this.getBottomCaption() != null && this.getBottomCaption().trim().length() > 0;
		// Blank or whitespace-only captions count as missing, so top "Cat" with bottom "  " gives
		// "Cat", both set gives "Cat, Dog", and neither gives "".
		return hasTopCaption && hasBottomCaption ? String.format("%s, %s", this.getTopCaption(), this.getBottomCaption()) :
			hasTopCaption ? this.getTopCaption() :
			hasBottomCaption ? this.getBottomCaption() : "";
	}

	public Date getDateCreated()
	{
		return dateCreated;
	}

	public String getRepositoryPath()
	{
		return repositoryPath;
	}

	public void setRepositoryPath(String repositoryPath)
	{
		this.repositoryPath = repositoryPath;
	}

	public String getFullFilePath()
	{
		// Builds repositoryPath/vemeId/filePath, so setRepositoryPath has to run first; with a
		// null root, File treats vemeId/filePath as a relative path.
		File vemeFolderPath = new File(this.repositoryPath, this.getVemeId());
		File vemeFullPath = new File(vemeFolderPath, this.getFilePath());
		return vemeFullPath.getPath();
	}

	public Bitmap getThumbnail()
	{
		MediaMetadataRetriever metadataRetriever = null;
		Bitmap thumbnail = null;

		try
		{
			metadataRetriever = new MediaMetadataRetriever();
			metadataRetriever.setDataSource(this.getFullFilePath());
			// Takes the frame nearest time zero and returns null, without cropping, when no frame
			// can be read.
			thumbnail = metadataRetriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST);
			if (thumbnail == null)
			{
				return null;
			}

			return BitmapUtils.cropBitmapForLetterbox(thumbnail, 92);
		}
		finally
		{
			if (metadataRetriever != null)
			{
				// The retriever is released on every path, including when setDataSource throws,
				// and a failure in release itself is ignored.
				try { metadataRetriever.release(); } catch (java.io.IOException e) { }
			}

			if (thumbnail != null)
			{
				thumbnail.recycle();
			}
		}
	}

	public static Veme createVeme(String filePath, String topCaption, String bottomCaption)
	{
		String vemeId = UUID.randomUUID().toString();
		return new Veme(vemeId, filePath, topCaption, bottomCaption, new Date());
	}
}
