package com.teldadex.instaveme.html;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.Log;

/**
 * <p>
 * An implementation of {@link Html.ImageGetter} that loads {@link Drawable} images from the
 * current application's resources.
 * </p>
 *
 * <p>
 * Images are specified as relative resource names in a relative URI in the {@code src}
 * attribute of an {@code <img>} tag.  To ensure all resources are supported by the class,
 * image names should be all lower-case with only characters from the set {@code [a-z0-9_]}.
 * See {@link Resources#getIdentifier(String, String, String)} for details.
 * </p>
 */
public final class ResourceImageGetter implements Html.ImageGetter {
	private static final String TAG = "ResourceImageGetter";
	private static final String DRAWABLE_IDENTIFIER = "drawable";
	
	/**
	 * Both fields are set once by the constructor and never reassigned by this class.
	 */
	private String packageName;
	private Resources resources;
	
	/**
	 * Initializes a new instance of {@link ResourceImageGetter} with the specified
	 * source.
	 * @param resources	The collection of application resources.
	 * @param packageName	The name of the package containing the resources.
	 */
	public ResourceImageGetter(Resources resources, String packageName) {
		this.resources = resources;
	    this.packageName = packageName;
	}
	
	/**
	 * Initializes a new instance of {@link ResourceImageGetter} using the application context.
	 * @param context	Used to get the application's resources and package name.
	 */
    public ResourceImageGetter(Context context) {
        // The context is read only here; neither it nor its lifetime is kept by this instance.
        this(context.getResources(), context.getPackageName());
    }
  
    /**
     * Returns a {@link Drawable} to use as an image in place of an {@code <img>} tag.
     */
	@Override
	public Drawable getDrawable(String source) {
		Log.d(TAG, "looking up drawable '" + source + "' in " + packageName);
		
		// Stays null when the lookup fails; Html then renders its default placeholder for the img
		// tag instead of an image.
		Drawable image = null;
		// getIdentifier returns 0 when no drawable of that name exists in the package, so 0 is the
		// only "not found" signal checked below.
		int resourceId = resources.getIdentifier(source, DRAWABLE_IDENTIFIER, packageName);
		if (0 != resourceId) {
			// Resources.getDrawable(int) without a theme is deprecated on newer platform levels
			// but still resolves the drawable.
			image = resources.getDrawable(resourceId);
			
            // The bounds of the Drawable must be set or it will appear invisible, so use its
            // intrinsic dimensions.
			int width = image.getIntrinsicWidth();
			int height = image.getIntrinsicHeight();
			// Bounds are in pixels from the top-left corner, e.g. a 48x32 intrinsic image gets
			// bounds (0, 0, 48, 32); a drawable with no intrinsic size reports -1 and would get
			// empty bounds.
			image.setBounds(0, 0, width, height);
			
			Log.d(TAG, "found resource id " + resourceId + " for '" + source + "' (" + width + "x" + height + ") in " + packageName);
		}
		else {
			Log.w(TAG, "unable to locate resource '" + source + "' in " + packageName);
		}
		return image;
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
