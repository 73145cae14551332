package com.teldadex.instaveme.html;

import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.Html;
import android.util.Log;

import org.xml.sax.XMLReader;

/**
 * <p>
 * A visitor that handles custom HTML tags by logging them as unknown.
 * </p>
 */
public final class ResourceTagHandler implements Html.TagHandler {
	private static final String TAG = "ResourceTagHandler";
	
	/**
	 * Kept only so getResources and getPackageName can return them; handleTag never reads them.
	 */
	private Resources resources;
	private String packageName;
	
	/**
	 * Initializes a new instance of {@link ResourceTagHandler} with the specified
	 * context.
	 * @param context	Used to get the application's resources and package name.
	 */
	public ResourceTagHandler(Context context) {
		// The context is not retained, only its resources and package name.
		this(context.getResources(), context.getPackageName());
	}
	
	/**
	 * Initializes a new instance of {@link ResourceTagHandler} with the specified
	 * resources and package names.
	 * @param resources	The resources to use when loading images.
	 * @param packageName	The name of the package containing images to load.
	 */
	public ResourceTagHandler(Resources resources, String packageName) {
		this.resources = resources;
		this.packageName = packageName;
	}

	/*
	 * (non-Javadoc)
	 * @see android.text.Html.TagHandler#handleTag(boolean, java.lang.String, android.text.Editable, org.xml.sax.XMLReader)
	 */
	@Override
	public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
		// Html calls this only for tags it does not handle itself, once on the opening tag and
		// once on the closing tag; output is left unchanged, so the tag's text content still
		// appears.
		if (opening) {
			Log.w(TAG, "unknown opening tag encountered: " + tag);
		}
		else {
			Log.w(TAG, "unknown closing tag encountered: " + tag);
		}
	}
	
	/**
	 * Gets the resources used to load image files.
	 * @return	The {@link Resources} object that was specified in the constructor
	 * or the application's resources object.
	 */
	public Resources getResources() {
		return resources;
	}
	
	/**
	 * Gets the name of the package that contains drawable resources.
	 * @return	The name of the package containing drawable resources that
	 * was specified in the constructor or the application's package name.
	 */
	public String getPackageName() {
		return packageName;
	}
	
}
