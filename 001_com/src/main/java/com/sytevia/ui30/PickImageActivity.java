/*
 * Runs a short image-picking flow and hands the chosen image back to its caller as a Uri. onCreate
 * offers gallery or camera, onClick starts the chosen source, and onActivityResult sends a
 * successful gallery pick or camera capture into a square crop that writes a temporary JPEG file.
 * The field output carries the Uri of the file being written between these steps. It is saved in
 * the instance state, so the flow continues if the activity is recreated while another app is in
 * front. The caller gets RESULT_OK with the Uri under IMAGE_PATH, or RESULT_CANCELED on any cancel
 * or caught failure.
 */
package com.sytevia.ui30;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;

import com.androidquery.util.AQUtility;
import com.sytevia.customcontrols.EdoDialogFragment;

import java.io.File;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PickImageActivity extends FragmentActivity implements DialogInterface.OnClickListener {
    
    /**
     * Extra key under which the result Intent carries the final image as a Uri Parcelable, not as
     * a path string.
     */
    public static final String IMAGE_PATH = "image_path";
    
    /**
     * Crop edge length used when getSize finds no side of at least 100 pixels.
     */
    final static int IMAGE_SIZE = 600;
    static final String TAG = PickImageActivity.class.getSimpleName();
    /**
     * Uri of the file that the current camera or crop step writes into; it is replaced before each
     * such step and read back in onActivityResult.
     */
    Uri output;
    /**
     * When false, onCreate skips the action sheet and opens the gallery directly.
     */
    boolean CAMERA_ENABLED = true;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult, so each must
     * stay distinct.
     */
    final int ACTION_ID_GALLERY = 101;
    final int ACTION_ID_CAMERA = 102;
    final int ACTION_ID_CROP = 103;
    final int ACTION_ID_GALLERY_WITHOUT_CROP = 104;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        // A non-null saved output means a camera or crop step was already running, so the picker
        // is not shown again and the pending result arrives in onActivityResult.
        if (savedInstanceState != null) {
            output = savedInstanceState.getParcelable("output");
            if (output != null) {
                return;
            }
        }
        // Without mounted external storage the user only sees an alert, and its button cancels and
        // finishes.
        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            if (CAMERA_ENABLED) {
                // This activity is the sheet's click listener, so the choice arrives in onClick as
                // a position.
                EdoDialogFragment dlg = EdoDialogFragment.actionSheet("Pick an Image", new String[] {
                        "From Gallery", "From Camera"
                }, android.R.drawable.ic_dialog_info, this, this);
                dlg.show(getSupportFragmentManager(), "action");
            } else {
                Intent intent = getGalleryIntentWithoutCrop();
                startActivityForResult(intent, ACTION_ID_GALLERY_WITHOUT_CROP);
            }
        } else {
            EdoDialogFragment dlg = EdoDialogFragment.alert2("No SD card found on this device", null, 
                    android.R.drawable.ic_dialog_info, new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setResult(Activity.RESULT_CANCELED);
                            finish();
                        }
                    });
            dlg.show(getSupportFragmentManager(), "alert");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persisted so onCreate can restore the target file Uri and skip the picker.
        outState.putParcelable("output", output);
    }

    @Override
    public void onClick(DialogInterface dlg, int pos) {
        // Position 0 opens the gallery; 1 captures into a new temporary file through the camera;
        // any other value cancels.
        if (pos == 0) {
            Intent intent = getGalleryIntentWithoutCrop();
            startActivityForResult(intent, ACTION_ID_GALLERY_WITHOUT_CROP);
        } else if (pos == 1) {
            // The Uri is stored before launching because the camera writes the photo there and
            // onActivityResult reads it back from this field.
            output = Uri.fromFile(new File(getPhotoFileName(true)));
            Intent intent = getCameraIntent(output);
            startActivityForResult(intent, ACTION_ID_CAMERA);
        } else {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Stays null unless a final image is ready, so every non-OK result and every caught
        // failure ends as RESULT_CANCELED.
        Uri uri = null;

        if (resultCode == Activity.RESULT_OK) {
        	switch(requestCode) {
            case ACTION_ID_GALLERY:
            	uri = output;
            	break;
            case ACTION_ID_CAMERA:
                try {
                    // The captured photo becomes the crop source and a fresh temporary file
                    // becomes the crop target; the return keeps the activity open for the crop
                    // result.
                    Uri sourceUri = output;
                    output = Uri.fromFile(new File(getPhotoFileName(true)));
                    Intent intent = getCropIntent(sourceUri, output);
                    startActivityForResult(intent, ACTION_ID_CROP);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                } catch(OutOfMemoryError e) {
                    e.printStackTrace();
                }
            	break;
            case ACTION_ID_CROP:
            	// After a crop, output holds the cropped JPEG written by the crop activity.
            	uri = output;
            	break;
            case ACTION_ID_GALLERY_WITHOUT_CROP:
                try {
                    // A gallery result carries the picked image in data.getData(); a null data
                    // throws, is caught, and ends as a cancel.
                    Uri sourceUri = data.getData();
                    output = Uri.fromFile(new File(getPhotoFileName(true)));
                    Intent intent = getCropIntent(sourceUri, output);
                    startActivityForResult(intent, ACTION_ID_CROP);
                    return;
                } catch(Exception e) {
                	e.printStackTrace();
    			} catch(OutOfMemoryError e){
    			    e.printStackTrace();
    			}
            	break;
        	}
        }

        if (uri == null) {
            setResult(Activity.RESULT_CANCELED);
        } else {
            Intent data2 = new Intent();
            data2.putExtra(IMAGE_PATH, uri);

            setResult(Activity.RESULT_OK, data2);
        }
        finish();

    }

    /**
     * Builds IMG_ followed by year, month, day, hour, minute and second digits, plus .jpg,
     * prefixed by the temp directory's absolute path when isTemp is true. Two calls within the
     * same second return the same name.
     */
    final static String getPhotoFileName(boolean isTemp) {
        long dateTaken = System.currentTimeMillis();
        Date date = new Date(dateTaken);
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "'IMG'_yyyyMMddHHmmss", Locale.getDefault());
        return isTemp ? String.format("%s/%s.jpg",
                AQUtility.getTempDir().getAbsolutePath(),
                dateFormat.format(date)) : String.format("%s.jpg", dateFormat
                .format(date));
    }

    /**
     * Wraps a GET_CONTENT request for any image type in a chooser, so the user picks which app
     * supplies the image.
     */
    final static Intent getGalleryIntentWithoutCrop() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        intent.setType("image/*");
        Intent chooseIntent = Intent.createChooser(intent, "Choose From Gallery");
        return chooseIntent;
    }

    final static Intent getCameraIntent(Uri output) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        // EXTRA_OUTPUT asks the camera app to write the full photo to the given Uri.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        return intent;
    }

    final Intent getCropIntent(Uri sourceUri, Uri output) {
        // Requests a 1:1 crop scaled to a square of getSize pixels per side; for example, a 1200
        // by 800 source gives 800 by 800. With return-data false the crop activity writes to
        // output instead of returning a bitmap in its result.
        int dimension = getSize(sourceUri);
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(sourceUri, "image/*");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", dimension);
        intent.putExtra("outputY", dimension);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        return intent;
    }

    /**
     * Reads the DATA column for uri; a null cursor, an empty result or any other exception is
     * swallowed and yields null.
     */
    final String uriToPath(Uri uri) {
        String picturePath = null;

        Cursor cursor = null;
        try {
	        String[] filePathColumn = { MediaStore.Images.Media.DATA };
	
	        cursor = getContentResolver().query(uri, filePathColumn, null, null,
	                null);
	
	        cursor.moveToFirst();
	        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
	        picturePath = cursor.getString(columnIndex);
        } catch(Exception e){
        	
        } finally {
        	if (cursor != null)
        		cursor.close();
        }
        return picturePath;
    }
    
    /**
     * Returns the smaller side of the selected image, or IMAGE_SIZE
     * when that side is below 100 or cannot be read.
     */
    @SuppressLint("InlinedApi")
    final int getSize(Uri imageUri) {
        int size = 0;
        // API 16 and above read HEIGHT and WIDTH from the content provider; older versions decode
        // only the bounds of the file at the Uri's path.
        if (Build.VERSION.SDK_INT > 15) {
            Cursor cursor = null;
            try {
                String[] PROJECTION = { MediaStore.MediaColumns.HEIGHT,
                        MediaStore.MediaColumns.WIDTH};
    
                cursor = getContentResolver().query(imageUri, PROJECTION, null,
                        null, null);
    
                cursor.moveToFirst();
    
                int colHeight = cursor.getColumnIndex(PROJECTION[0]);
                int colWidth = cursor.getColumnIndex(PROJECTION[1]);
                int height = cursor.getInt(colHeight);
                int width = cursor.getInt(colWidth);
    
                size = Math.min(height, width);
            } catch(Exception e){
                e.printStackTrace();
            }finally {
                if (cursor != null)
                    cursor.close();
            }
        } else {
            try{
                URI uri = URI.create(imageUri.toString());
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(uri.getPath(), opt);
                size = Math.min(opt.outHeight,opt.outWidth);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        // For example, 1200 by 800 gives 800; 80 by 640 gives 80, which becomes 600; a caught
        // exception leaves 0, which also becomes 600.
        size = size < 100?IMAGE_SIZE:size;
        return size;
    }

}
