/*
 * Binds a list of vemes to rows built from the item_veme layout, filling each row with a preview
 * frame, the creation date, the joined caption and the video length in whole seconds. The adapter
 * keeps the caller's ArrayList as its backing list, so sortByDateDescending reorders that same
 * list in place. Each row's share button carries a holder with the row's position and view. The
 * adapter handles the click itself and passes it on to the share listener, if one is set.
 */
package com.teldadex.instaveme.data;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldadex.instaveme.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class VemeAdapter extends ArrayAdapter<Veme> implements View.OnClickListener
{
	private static final SimpleDateFormat DISPLAY_DATE_FORMAT = new SimpleDateFormat("MMMM d, yyyy");
	private ArrayList<Veme> vemesArrayList;
	private OnItemSharedListener onItemSharedListener;

	public interface OnItemSharedListener
	{
		void onItemShared(ArrayAdapter<?> adapter, View view, int position, long id);
	}

	public VemeAdapter(Context context, ArrayList<Veme> vemes)
	{
		super(context, R.layout.item_veme, vemes);
		this.vemesArrayList = vemes;
	}

	public void setOnItemSharedListener(OnItemSharedListener listener)
	{
		this.onItemSharedListener = listener;
	}

	/**
	 * Comparing date 2 with date 1 reverses the natural order, so the newest veme comes first.
	 * Every veme needs a non-null date, because compareTo throws on null. The method returns this
	 * so it can be chained after construction.
	 */
	public VemeAdapter sortByDateDescending()
	{
		Collections.sort(vemesArrayList, new Comparator<Veme>()
		{
			public int compare(Veme o1, Veme o2)
			{
				Date vemeDate1 = o1.getDateCreated();
				Date vemeDate2 = o2.getDateCreated();
				return vemeDate2.compareTo(vemeDate1);
			}
		});

		return this;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Get the data item for this position
		Veme veme = getItem(position);
		// Check if an existing view is being reused, otherwise inflate the view
		if (convertView == null)
		{
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_veme, parent, false);
		}
		// Lookup view for data population
		ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView_veme_preview);
		TextView dateTextView = (TextView) convertView.findViewById(R.id.textView_veme_date);
		TextView captionTextView = (TextView) convertView.findViewById(R.id.textView_veme_caption);
		TextView durationTextView = (TextView) convertView.findViewById(R.id.textView_veme_duration);
		ImageButton shareImageButton = (ImageButton) convertView.findViewById(R.id.imageButton_share);

		// A new holder is made on every bind, even for a recycled row, so the tag always matches
		// the current position; the id later reported to the listener is the 0 given here.
		VemeHolder vemeHolder = new VemeHolder(position, convertView, veme, 0);
		shareImageButton.setTag(vemeHolder);
		// One listener, the adapter itself, serves all rows, and onClick tells them apart by the
		// tag.
		shareImageButton.setOnClickListener(this);

		int durationSeconds = 0;
		MediaMetadataRetriever mediaMetadataRetriever = null;

		try
		{
			mediaMetadataRetriever = new MediaMetadataRetriever();
			mediaMetadataRetriever.setDataSource(veme.getFullFilePath());

			String timeStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			int duration = Integer.parseInt(timeStr);
			// The duration metadata is in milliseconds and is rounded up: 1500 gives 2 and 3000
			// gives 3. A missing key makes parseInt throw.
			durationSeconds = (int)Math.ceil(duration / 1000.0);
		}
		catch (Exception ex)
		{
			// Any failure leaves durationSeconds at 0, which shows as blank text below.
			Log.w(this.getClass().getName(), String.format("unable to get duration of veme: %s", veme.getFullFilePath()));
		}
		finally
		{
			if (mediaMetadataRetriever != null)
			{
				try { mediaMetadataRetriever.release(); } catch (java.io.IOException e) { }
			}
		}

		try
		{
			// getThumbnail returns null when no frame can be read, which clears the image view.
			imageView.setImageBitmap(veme.getThumbnail());
		}
		catch (Exception ex)
		{
			Log.w(this.getClass().getName(), String.format("unable to get video thumbnail: %s", veme.getFullFilePath()));
			// a recycled row would otherwise keep the previous veme's thumbnail
			imageView.setImageBitmap(null);
		}

		dateTextView.setText(DISPLAY_DATE_FORMAT.format(veme.getDateCreated()));
		captionTextView.setText(this.getVemeCaption(veme));
		if (durationSeconds > 0)
		{
			durationTextView.setText(String.format("%d sec", durationSeconds));
		}
		else
		{
			// Cleared explicitly because a recycled row could otherwise still show an earlier
			// veme's length.
			durationTextView.setText("");
		}

		// Return the completed view to render on screen
		return convertView;
	}

	private String getVemeCaption(Veme veme)
	{
		return veme.getFullCaption();
	}

	@Override
	public void onClick(View view)
	{
		// getView set this tag to a VemeHolder, so the cast holds for the share buttons this
		// adapter bound.
		VemeHolder vemeHolder = (VemeHolder)view.getTag();

		if (this.onItemSharedListener != null)
		{
			// The holder's view is the whole row, not the button that was clicked.
			this.onItemSharedListener.onItemShared(this, vemeHolder.getView(), vemeHolder.getPosition(), vemeHolder.getId());
		}
	}

	private final class VemeHolder
	{
		private int position;
		private View view;
		private Veme veme;
		private long id;

		public VemeHolder(int position, View view, Veme veme, long id)
		{
			this.position = position;
			this.view = view;
			this.veme = veme;
			this.id = id;
		}

		public int getPosition()
		{
			return this.position;
		}

		public View getView()
		{
			return this.view;
		}

		public Veme getVeme()
		{
			return this.veme;
		}

		public long getId()
		{
			return this.id;
		}
	}
}
