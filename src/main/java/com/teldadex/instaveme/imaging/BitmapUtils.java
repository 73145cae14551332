package com.teldadex.instaveme.imaging;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * <p>
 * Provides utility methods that for manipulating {@link Bitmap} and related objects.
 * </p>
 *
 */
public final class BitmapUtils {
    private BitmapUtils() {}

    /**
     * Exports the specified {@link Bitmap} to a PNG file at the specified path.
     * @param bitmap	The {@link Bitmap} to export.
     * @param path	The full path to the PNG file.
     * @throws IOException
     */
    public static void exportBitmapAsPNG(Bitmap bitmap, String path) throws IOException {
		BufferedOutputStream stream = null;
		try {
			stream = new BufferedOutputStream(new FileOutputStream(path));
			// PNG is lossless, so the quality value 90 is ignored by the encoder.
			bitmap.compress(Bitmap.CompressFormat.PNG, 90, stream);
		}
		finally {
			// Closing the buffered stream flushes it and closes the underlying file stream; if
			// FileOutputStream fails to open, stream stays null and the IOException propagates.
			if (null != stream)
				stream.close();
		}
	}

    /**
     * Decodes a {@link Bitmap} from the image file at the specified path.  Scaling of the
     * image is prevented with all default alpha and bitmap color settings.
     * @param path
     * @return
     */
    public static Bitmap decodeBitmapFromFile(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		// Keeps the decoded size equal to the file's pixel size instead of adjusting for screen
		// density.
		options.inScaled = false;
		// Returns null when the file is missing or cannot be decoded; callers must check.
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		return bitmap;
	}

    /**
     * Scales the specified {@link Bitmap} about its center and then translates it.
     * The new bitmap will have the same size as the original, so scaling and translation
     * will result in image cropping.
     * @param bitmap	The {@link Bitmap} to scale.
     * @param factorX	The scaling factor used to stretch the bitmap in the X direction.
     * @param factorY	The scaling factor used to stretch the bitmap in the Y direction.
     * @param x	The amount to translate the bitmap (after scaling) in the X direction.
     * @param y	The amount to translate the bitmap (after scaling) in the Y direction.
     * @return	The input bitmap scaled and then translated as describe above.
     */
	public static Bitmap scaleAndTranslateBitmap(Bitmap bitmap, float factorX, float factorY, float x, float y) {
		Matrix transform = new Matrix();
		// Scaling is about the center, e.g. a 200x100 bitmap scales around (100, 50), so factors
		// above 1 crop equally on both sides.
		transform.postScale(factorX, factorY, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
		// Applied after scaling, so x and y are in output pixels and not multiplied by the
		// factors.
		transform.postTranslate(x, y);
		return transformBitmap(bitmap, transform);
	}

    /**
     * Transforms {@code bitmap} using {@code imageMatrix} to produce the returned bitmap.  The returned
     * bitmap is an ARGB_8888 bitmap on a black background with dimensions identical to {@code bitmap}.
     */
	public static Bitmap transformBitmap(Bitmap bitmap, Matrix imageMatrix) {
		Bitmap outputBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		// Areas the transformed bitmap does not cover stay black rather than transparent.
		outputBitmap.eraseColor(Color.BLACK);
		
		Canvas canvas = new Canvas(outputBitmap);
		Paint paintingTool = new Paint();
		paintingTool.setAntiAlias(true);
		paintingTool.setDither(true);
		// Filtering smooths the result when the matrix scales or rotates the source.
		paintingTool.setFilterBitmap(true);
		canvas.drawBitmap(bitmap, imageMatrix, paintingTool);

		return outputBitmap;
	}

    /**
     * Creates a copy of the specified {@link Bitmap} which may be larger, but not smaller.  If
     * {@code width} and {@code height} specify dimensions larger than {@code bitmap}'s dimensions
     * then the expanded returned bitmap will have the original image centered therein.
     * @param bitmap	The {@link Bitmap} to base the output on.
     * @param width	The width of the output bitmap; equal to or greater than {@code bitmap}'s width.
     * @param height	The height of the output bitmap; equal to or greater than {@code bitmap}'s height.
     * @return	A new {@link Bitmap} expanded from {@code bitmap} according to the specifications
     * discussed above.
     */
	public static Bitmap expandBitmapCentered(Bitmap bitmap, int width, int height) {
		Bitmap outputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		outputBitmap.eraseColor(Color.BLACK);
		
		Canvas canvas = new Canvas(outputBitmap);
		Paint paintingTool = new Paint();
		paintingTool.setAntiAlias(true);
		paintingTool.setDither(true);
		paintingTool.setFilterBitmap(true);

		// Leftover space is split evenly, e.g. a 100x50 image in 120x80 is drawn at (10, 15);
		// smaller targets give negative offsets and crop the image.
		float x = width - bitmap.getWidth();
		float y = height - bitmap.getHeight();
		canvas.drawBitmap(bitmap, x / 2, y / 2, paintingTool);

		return outputBitmap;
	}

	/**
	 * Draws {@code watermark} onto {@code source} near its bottom edge.
	 * @param source	The source bitmap onto which the watermark is applied.
	 * @param watermark	A bitmap containing the watermark being applied.
	 * @param x	The amount to translate the watermark to the right.
	 * @param y	The amount to translate the watermark downward.  The image will be offset from
	 * the bottom of {@code source}.
	 */
	public static void addWatermarkToBitmap(Bitmap source, Bitmap watermark, int x, int y) {
		// source must be mutable, since Canvas cannot draw into an immutable bitmap.
		Canvas canvas = new Canvas(source); // Drawing on this canvas modifies source directly.
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setFilterBitmap(true);
		// The watermark's bottom edge sits 96 pixels above source's bottom before y is added;
		// positive y moves it down toward the edge.
		canvas.drawBitmap(watermark, x, source.getHeight() - (watermark.getHeight() + 96) + y, paint);
	}

    /**
     * Draws {@code text} centered in {@code targetBoundingBox}, in the specified {@code fontSize} and
     * {@code fontColor}, using the default system typeface.
     * @param targetImage	The {@link Bitmap} on which the text should be drawn.
     * @param text	The string to draw.
     * @param targetBoundingBox	The bounding box within which the text is drawn, centered both horizontally
     * and vertically.
     * @param fontColor	The color of the text.
     * @param fontSize	The size of the text in pixels.
     */
	public static void drawTextCenteredInRect(Bitmap targetImage, String text, RectF targetBoundingBox, int fontColor, float fontSize) {
		drawTextCenteredInRect(targetImage, text, targetBoundingBox, fontColor, fontSize, Typeface.DEFAULT);
	}

    /**
     * Draws {@code text} centered in {@code targetBoundingBox}, in the specified {@code fontSize}, {@code fontColor},
     * and {@code typeface}.
     * @param targetImage	The {@link Bitmap} on which the text should be drawn.
     * @param text	The string to draw.
     * @param targetBoundingBox	The bounding box within which the text is drawn, centered both horizontally
     * and vertically.
     * @param fontColor	The color of the text.
     * @param fontSize	The size of the text in pixels.
     * @param typeface	The font used to draw the text.
     */
    public static void drawTextCenteredInRect(Bitmap targetImage, String text, RectF targetBoundingBox, int fontColor, float fontSize, Typeface typeface) {
		Canvas canvas = new Canvas(targetImage);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setFilterBitmap(true);
		paint.setColor(fontColor);
		// With CENTER alignment, x given to drawText is the horizontal middle of the text.
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(fontSize);
		paint.setTypeface(typeface);

		boolean showBoundingBox = false;
		if (showBoundingBox) {
            Paint boundingBoxBrush = new Paint();
            boundingBoxBrush.setStrokeWidth(2);
            boundingBoxBrush.setStyle(Paint.Style.STROKE);
            boundingBoxBrush.setARGB(255, 0, 255, 0);
			canvas.drawRect(targetBoundingBox, boundingBoxBrush);
        }

		float x = targetBoundingBox.centerX();
		float y = targetBoundingBox.centerY();
		float descent = paint.descent();
		float ascent = paint.ascent();
		// ascent is negative and descent positive, so their average is the baseline shift that
		// centers the glyphs, e.g. ascent -20 and descent 6 give offset -7 and baseline y + 7.
		float offset = (descent + ascent) / 2;

		canvas.drawText(text, x, y - offset, paint);
	}

    /**
     * Creates a copy of the specified {@link Bitmap} that is cropped for a video with horizontal
     * letterboxing applied uniformly to the top and bottom of the image.
     * @param bitmap	The original {@link Bitmap} from which a cropped image is to be produced.
     * @param letterboxHeight	The height in pixels of a single letterbox.
     * @return	A new {@link Bitmap} that is cropped from {@code bitmap} according to the specification
     * discussed above.
     */
    public static Bitmap cropBitmapForLetterbox(Bitmap bitmap, int letterboxHeight) {
		// Removes letterboxHeight rows from both top and bottom, e.g. a 720-row image with
		// 60-pixel boxes keeps rows 60 through 659; twice the height must be less than the bitmap
		// height or createBitmap throws.
		return Bitmap.createBitmap(bitmap, 0, letterboxHeight, bitmap.getWidth(), bitmap.getHeight() -
				letterboxHeight * 2);
	}

}
