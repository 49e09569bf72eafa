/*
 * Browses the photos in the directory named by the fourth comma-separated field of the camera
 * settings file, with a thumbnail strip and one large preview that can be panned, zoomed and reset
 * by double tap. Building an ImageAdapter scans that directory, prunes and generates cached
 * thumbnails under its .thumbs subfolder, and refreshes imagePathList, so thumbnail positions and
 * imagePathList indexes match and every rescan goes through a new adapter. selectedIndex links the
 * strip to the preview, share and delete actions; -1 means nothing is selected. The back key and
 * the camera menu item return to CameraActivity.
 */
package com.draronix.bigol.sensorcamera;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.draronix.bigol.ui.touch.TouchActivity;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Comparator;

public class GalleryActivity extends TouchActivity {

	private AdMob mAdvertisement;
	private Gallery galleryView;
	private ImageAdapter galleryAdapter;
	private ImageView imageViewMain;
	private String[] imagePathList;
	private int selectedIndex = -1;
	private float mMinZoomScale = 1.0f;
	private String imageDir;
	private GestureDetector gestureDetector;
	View.OnTouchListener gestureListener;
	private int bitmapPreviewSize;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The non-cancelable loading dialog stays up until the delayed runnable below removes it,
		// about one second after the adapter is built.
		showDialog(LOADING_DIALOG);
		// Use the larger display dimension as preview size
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display.getHeight() > display.getWidth()) {
			bitmapPreviewSize = display.getHeight();
		} else {
			bitmapPreviewSize = display.getWidth();
		}
		// Preview decodes target at least 700 pixels: a 480x800 display gives 800, while a 320x480
		// display is raised from 480 to 700.
		if (bitmapPreviewSize < 700) {
			bitmapPreviewSize = 700;
		}
		super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery);
		galleryView = (Gallery) findViewById(R.id.galleryView);
		imageViewMain = (ImageView) findViewById(R.id.imageViewMain);
		String[] values = new UserData().ReadSettings(this, "camsettings.dat").split(",");

		// getThumbImagePath reads this field, so it must be set before any ImageAdapter is built.
		imageDir = values[3];

		galleryView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// DisplaySelectedImage only posts its work, so selectedIndex is already updated
				// when the preview is decoded.
				DisplaySelectedImage(position);
				selectedIndex = position;
			}
		});

		registerForContextMenu(galleryView);
		mAdvertisement = new AdMob(this, R.id.game_ad, true);
		showAd();
		// Called from onCreate on the UI thread, runOnUiThread runs this at once, so imagePathList
		// is filled before the length check further down.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				galleryAdapter = new ImageAdapter(GalleryActivity.this);
				galleryView.setAdapter(galleryAdapter);
				Handler handler = new Handler();
				// Selects and shows the first image after one second. The dialog is dismissed
				// whether or not any images exist. onPause may have let the adapter go by then.
				handler.postDelayed(new Runnable() {
					public void run() {
						if (imagePathList.length > 0) {
							selectedIndex = 0;
							if (galleryAdapter != null)
								galleryAdapter.notifyDataSetChanged();
							DisplaySelectedImage(0);
						}
						removeDialog(LOADING_DIALOG);
					}
				}, 1000);

			}

		});
		// Depends on the adapter built above having set imagePathList. The gesture detector is
		// made only when images exist, and selectedIndex can only leave -1 in that case, which
		// onTouchEvent relies on.
		if (imagePathList.length == 0) {
			Toast.makeText(GalleryActivity.this, "No images found.",
					Toast.LENGTH_LONG).show();
		} else {
			// Create the instance of the GestureDetector.
			// I am using custom class which extends SimpleOnGestureListener
			gestureDetector = new GestureDetector(new DoubleTapListener());
			gestureListener = new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return gestureDetector.onTouchEvent(event);
				}
			};

		} // end if
	}

	@Override
	public boolean onKeyDown(int pKeyCode, KeyEvent pEvent) {
		boolean handled = false;
		switch (pKeyCode) {
		case KeyEvent.KEYCODE_MENU:
			break;
		case KeyEvent.KEYCODE_BACK:
			try {
				// galleryAdapter is null after onPause, so this call may throw; the catch lets the
				// back key still return to the camera.
				galleryAdapter.notifyDataSetInvalidated();
			} catch (Exception e) {
				e.printStackTrace();

			}

			Intent cameraIntent = new Intent(GalleryActivity.this,
					CameraActivity.class);
			// Starts another activity.
			startActivity(cameraIntent);
			this.hideAd();
			System.gc();
			this.finish();
			handled = true;
		}
		if (!handled) {
			handled = super.onKeyDown(pKeyCode, pEvent);
		}
		return handled;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getSupportMenuInflater().inflate(R.menu.gallerymenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent shareIntent;
		boolean handled = true;
		Uri imageUri;
		switch (item.getItemId()) {

		case R.id.menushare:
			if (selectedIndex != -1) {
				shareIntent = new Intent(Intent.ACTION_SEND);
				// Shares the original image, not its thumbnail, as a file URI.
				imageUri = Uri.parse("file://" + imagePathList[selectedIndex]);
				shareIntent.setType("image/jpg");
				shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
				startActivity(Intent.createChooser(shareIntent, "Share image using"));
			}
			break;
		case R.id.menudelete:
			DeleteSelectedImage();
			break;

		case R.id.menucamera:
			Intent camIntent = new Intent(this, CameraActivity.class);
			startActivity(camIntent);
			finish();
			break;
		case R.id.menuquit:
			this.finish();
			System.exit(0);
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	/**
	 * Supplies the thumbnail strip. Its constructor does the directory scan, so each new instance
	 * rescans disk and regenerates missing thumbnails; items are identified only by position.
	 */
	public class ImageAdapter extends BaseAdapter {
		private Context mContext;
		int mGalleryItemBackground;
		private String[] mThumbPathList;

		public ImageAdapter(Context c) {
			mContext = c;
			mThumbPathList = getThumbImagePath();
			TypedArray attr = obtainStyledAttributes(R.styleable.Gallery1);
			mGalleryItemBackground = attr.getResourceId(R.styleable.Gallery1_android_galleryItemBackground, 0);
			attr.recycle();
		}

		public int getCount() {
			return mThumbPathList.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Builds a fresh ImageView and decodes the cached thumbnail on each call. Cells are a
		 * third of the gallery width wide and a quarter of it high, so a 480-pixel gallery gives
		 * 160x120 cells; a thumbnail that failed to decode leaves the cell empty.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView = new ImageView(mContext);
			Bitmap bitMapImage = BitmapFactory
					.decodeFile(mThumbPathList[position]);
			int width = galleryView.getMeasuredWidth();
			int height = (int) (width * .75);
			imageView.setImageBitmap(bitMapImage);
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			imageView.setLayoutParams(new Gallery.LayoutParams(
					width / 3, height / 3));
			imageView.setBackgroundResource(mGalleryItemBackground);
			return imageView;
		}
	}

	@Override
	public float getMinZoomScale() {
		return mMinZoomScale; // level that fills imageview just right
	}

	@Override
	public boolean onTouchEvent(MotionEvent rawEvent) {
		boolean handled = false;
		// Touches are ignored until an image is selected; the double-tap detector sees each event
		// first and only unconsumed events go to the inherited pan and zoom handling.
		if (selectedIndex != -1) {
			handled = true;
			if (!gestureDetector.onTouchEvent(rawEvent)) {
				onTouchEvented(imageViewMain, rawEvent);
			}
		}
		return handled;
	}

	class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			resetImage(imageViewMain, imageViewMain.getDrawable());
			return true;
		}

	}

	/**
	 * Fits the drawable to the view width and centres it, storing that scale as the minimum zoom.
	 * Example: a 480x600 view and an 800x600 image give scale 0.6, a 480x360 picture, x offset
	 * 240-240=0 and y offset 300-180=120. The initial 1-pixel translate is scaled along with the
	 * matrix before these offsets are added.
	 */
	@Override
	public void resetImage(ImageView iv, Drawable draw) {
		matrix = new Matrix();
		matrix.setTranslate(1f, 1f);

		// Calculate the scale: The first value is the ratio between the width
		// of the view and the width of the picture
		float scale = (float) iv.getMeasuredWidth()
				/ draw.getIntrinsicWidth();
		mMinZoomScale = scale;
		matrix.postScale(scale, scale);
		iv.setImageMatrix(matrix);

		// Calculate the translation that centers the image
		float halfViewWidth = iv.getMeasuredWidth() / 2.0f;
		float halfViewHeight = iv.getMeasuredHeight() / 2.0f;

		float halfImageWidth = draw.getIntrinsicWidth() * scale / 2;
		float halfImageHeight = draw.getIntrinsicHeight() * scale / 2;

		float xTranslation = halfViewWidth - halfImageWidth;
		float yTranslation = halfViewHeight - halfImageHeight;

		matrix.postTranslate(xTranslation, yTranslation);
		iv.setImageMatrix(matrix);
	}

	private static final int PROGRESS_DIALOG = 0;
	private static final int LOADING_DIALOG = 1;
	private static final int ABOUT_DIALOG = 2;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case PROGRESS_DIALOG: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setTitle("Indeterminate");
			progressDialog.setMessage("Please wait while loading...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			dialog = progressDialog;
			break;
		}
		// Not cancelable, so it closes only through removeDialog in the delayed runnable from
		// onCreate.
		case LOADING_DIALOG: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("Loading images...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);

			dialog = progressDialog;
			break;
		}
		}
		return dialog;
	}

	@Override
	protected void onPause() {
		// Be sure to call the super class.
		super.onPause();
		// Drops only this activity's reference; the Gallery keeps its own adapter, and the delayed
		// runnable and back key tolerate the null.
		galleryAdapter = null;
		System.gc();
	}

	@Override
	protected void onResume() {
		// Be sure to call the super class.
		System.gc();
		super.onResume();

	}

	protected void showAd() {
		mAdvertisement.showAdvertisement();
	}

	protected void hideAd() {
		mAdvertisement.hideAdvertisement();
	}

	private String[] getThumbImagePath() {

		// Thumbnails reuse the original file name inside a .thumbs subfolder, which is created
		// when missing.
		String thumbnailDir = imageDir + "/.thumbs";

		CheckPictureDir(thumbnailDir);

		File fileDir = new File(imageDir);
		// Only regular files are listed, so the .thumbs folder itself never appears as an image.
		FileFilter fileFilter = new FileFilter() {

			public boolean accept(File file) {
				return file.isFile();
			}
		};
		File[] imageFiles = fileDir.listFiles(fileFilter);

		// Sort the files in reverse path order
		Comparator<File> reversePathOrder = new Comparator<File>() {
			@Override
			public int compare(File lhs, File rhs) {
				return rhs.compareTo(lhs);
			}
		};
		// File.compareTo orders by path string, so reversing it puts IMG_2.jpg before IMG_1.jpg.
		Arrays.sort(imageFiles, reversePathOrder);

		String[] thumbPathList = new String[imageFiles.length];
		imagePathList = new String[imageFiles.length];

		File thumbDir = new File(thumbnailDir);
		File[] thumbFiles = thumbDir.listFiles(fileFilter);

		// Removes cached thumbnails whose original is gone, such as one left by
		// DeleteSelectedImage.
		for (int index = 0; index < thumbFiles.length; index++) {
			File imageFile = new File(imageDir + "/"
					+ thumbFiles[index].getName());
			if (imageFile.exists() == false) {
				thumbFiles[index].delete();
			}

		}// end for loop

		// Both arrays are filled at the same index, so a gallery position maps straight to its
		// original image.
		for (int index = 0; index < imageFiles.length; index++) {
			String thumbPath = thumbnailDir + "/"
					+ imageFiles[index].getName();
			imagePathList[index] = imageFiles[index].getPath();

			File thumbFile = new File(thumbPath);
			if (thumbFile.exists() == false) {
				// New thumbnails are decoded at a power-of-two reduction near 200 pixels and saved
				// as JPEG at quality 75.
				Bitmap bMap = resizeBitmapImage(imageFiles[index].getPath(),
						200, 200);
				FileOutputStream out;
				// A file that can't be decoded gets no thumbnail, and is tried again next time
				if (bMap != null) {
					try {
						out = new FileOutputStream(thumbPath);
						bMap.compress(Bitmap.CompressFormat.JPEG, 75, out);
						out.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// The path is recorded even when no thumbnail could be written.
			thumbPathList[index] = thumbPath;

		}

		return thumbPathList;
	}

	private void CheckPictureDir(String path) {
		File file = new File(path);
		if (file.exists() == false) {
			if (!file.mkdirs()) {
				Log.e("SensorCamera", "Error creating:" + path);
			}
		}
	}

	private Bitmap bitMapImage = null;

	/**
	 * Decodes an image reduced by a power of two so the chosen side ends near its target. A
	 * bounds-only pass reads the size, and the side farther from its target sets the ratio.
	 * Example: 3264x2448 toward 200x200 uses width, 3264/200=16, floor(log2 16)=4, sample 16,
	 * giving 204x153. Returns null when the file cannot be decoded.
	 */
	private Bitmap resizeBitmapImage(String filePath, int targetWidth,
			int targetHeight) {
		// Cleared first because the field outlives calls; otherwise an exception in the decode
		// would return the previous call's bitmap.
		bitMapImage = null;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inTempStorage = new byte[128];
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);

		double sampleSize = 0;
		boolean scaleByHeight = Math.abs(options.outHeight - targetHeight) >= Math
				.abs(options.outWidth - targetWidth);
		// When the integer ratio is 0, as for an image smaller than the target, the logarithm is
		// negative infinity, the power becomes 0, and BitmapFactory treats a sample size below 1
		// as 1, decoding at full size.
		if (options.outHeight * options.outWidth * 2 >= 1638) {
			sampleSize =   (int) Math.pow(2d,
					Math.floor(Math.log(scaleByHeight ? options.outHeight
							/ targetHeight : options.outWidth / targetWidth)
							/ Math.log(2d)));
		}
		try {
			options.inTempStorage = new byte[16 * 1024];
			options.inJustDecodeBounds = false;
			options.inSampleSize = (int) sampleSize;

			bitMapImage = BitmapFactory.decodeFile(filePath, options);
		} catch (Exception e) {
			sampleSize *= 2;
		}
		return bitMapImage;
	}

	private void DisplaySelectedImage(final int position) {
		// Runs later on the UI thread, reading the view's measured size at that time.
		imageViewMain.post(new Runnable() {
			public void run() {
				Bitmap bm = resizeBitmapImage(imagePathList[position],
						bitmapPreviewSize, bitmapPreviewSize);
				imageViewMain.setImageBitmap(bm);

				AnimationSet animSet = new AnimationSet(true);
				ScaleAnimation scaleAnim = new ScaleAnimation(.2f, 1.0f, .2f,
						1f);
				int width = imageViewMain.getMeasuredWidth();
				int height = imageViewMain.getMeasuredHeight();
				// The preview grows from 20% while sliding up from below; a 480x800 view starts at
				// x 192, y 800 and ends at x 0, y 8.
				TranslateAnimation moveAnim = new TranslateAnimation((width / 2)
						- (width * .2f) / 2, 0, height, height / 90);
				scaleAnim.setDuration(240);
				moveAnim.setDuration(240);
				animSet.addAnimation(scaleAnim);
				animSet.addAnimation(moveAnim);
				imageViewMain.startAnimation(animSet);
				// The fit-to-width matrix needs the new drawable, so it is applied after
				// setImageBitmap.
				resetImage(imageViewMain, imageViewMain.getDrawable());
				System.gc();
			}// end of run
		});
	}

	private void DeleteSelectedImage() {
		if (selectedIndex != -1) {
			File imageFile = new File(imagePathList[selectedIndex]);

			if (imageFile.exists() == true) {
				// The file goes first; if finding or deleting its media-store row fails, the error
				// is ignored and the view still refreshes.
				imageFile.delete();

				Uri mediaUri;
				try {
					mediaUri = getMediaUriFromFilePath(
							imagePathList[selectedIndex], getContentResolver());
					getContentResolver().delete(mediaUri, null, null);
				} catch (Exception e) {

				}

				Toast.makeText(GalleryActivity.this,
						"Image Deleted.", Toast.LENGTH_SHORT).show();

				// A new adapter rescans the folder, which drops the orphaned thumbnail and shrinks
				// imagePathList.
				galleryAdapter = new ImageAdapter(GalleryActivity.this);
				galleryView.setAdapter(galleryAdapter);
				if (imagePathList.length > 0) {
					// Deleting the last item leaves selectedIndex one past the end: with 5 images
					// and index 4 deleted, it becomes 3.
					if (selectedIndex == imagePathList.length) {
						selectedIndex = imagePathList.length - 1;
					}
					DisplaySelectedImage(selectedIndex);
					galleryView.setSelection(selectedIndex, true);
				} else {
					if (imagePathList.length == 0) {
						selectedIndex = -1;
						imageViewMain.setImageResource(R.drawable.blank);
					}
				}

			}// end if
		}// end if
	}

	// This method gets the media store content URI of the image to delete
	private Uri getMediaUriFromFilePath(String filePath,
			ContentResolver contentResolver) {
		// Takes the _ID of the first media-store image whose DATA column matches the path and
		// appends it to the images URI. With no match the cursor has no row, reading it throws,
		// and DeleteSelectedImage's catch skips the row delete.
		final Uri imagesUri = MediaStore.Images.Media.getContentUri("external");
		final String[] projection = new String[] { MediaStore.Images.ImageColumns._ID };
		final Cursor cursor = contentResolver.query(imagesUri, projection,
				MediaStore.Images.ImageColumns.DATA + " LIKE ?",
				new String[] { filePath }, null);
		long imageId;
		try {
			cursor.moveToFirst();
			final int columnIndex = cursor.getColumnIndex(projection[0]);
			imageId = cursor.getLong(columnIndex);
		} finally {
			cursor.close();
		}

		return Uri.parse(imagesUri + "/" + imageId);
	}

}
