package com.mivirel.orbitsmarthome.shared.dialogs;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.shared.AnswerCustomEvent;
import com.mivirel.orbitsmarthome.shared.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A fragment is used that will show a dialog for picking a photo.
 **/
public class PixioPhotoPickerDialogFragment extends DialogFragment {

    private static final String ALERT_CONTEXT_KEY = "ALERT_CONTEXT_KEY";
    private final int REQUEST_PICK_IMAGE = 1;
    private final int REQUEST_TAKE_IMAGE = 2;
    private final static int READ_STORAGE_PERMISSION = 222;

    public final static int RESULT_OK = 0;
    public final static int RESULT_CANCELLED = 1;
    public final static int ERROR_TAKE_PHOTO = 2;
    public final static int ERROR_PICK_PHOTO = 3;
    public final static int ERROR_UNKNOWN = 4;
    @IntDef({RESULT_OK, RESULT_CANCELLED, ERROR_TAKE_PHOTO, ERROR_PICK_PHOTO, ERROR_UNKNOWN})
    @Retention(RetentionPolicy.SOURCE)
    public @interface PhotoPickerResultType {}

    private Dialog mDialog;
    private OnPhotoPickedListener mOnPhotoPickedListener;
    private String mIntentType = "image/*";
    private boolean mCanTakePicture;
    private String mCancelString;
    private String mTakePhotoString;
    private String mPickPhotoString;
    private Uri mImageUri;
    private String mImagePath;
    private int mThemeId = 0;

    /**
     * Static function to get a new instance of the fragment
     */
    public static PixioPhotoPickerDialogFragment newInstance(String alertContext) {
        Bundle args = new Bundle();
        args.putString(ALERT_CONTEXT_KEY, alertContext);
        PixioPhotoPickerDialogFragment fragment = new PixioPhotoPickerDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * An interface to handle the result of the call to add a bitmap
     */
    public interface OnPhotoPickedListener {
        void onPicked(@Nullable Bitmap bitmap);
    }

    /***
     * Sets the listener for the result of the {@link OnPhotoPickedListener}
     *
     * @param onPhotoPickedListener The {@link OnPhotoPickedListener}
     */
    public PixioPhotoPickerDialogFragment setOnPhotoPickedListener(OnPhotoPickedListener onPhotoPickedListener) {
        mOnPhotoPickedListener = onPhotoPickedListener;
        return this;
    }

    /**
     * Sets the title text for the take photo button.
     *
     * @param takePhotoString The String to use for the take photo button
     * @return The {@link com.mivirel.orbitsmarthome.shared.dialogs.PixioPhotoPickerDialogFragment}
     */
    public PixioPhotoPickerDialogFragment setTakePhotoString(String takePhotoString) {
        mTakePhotoString = takePhotoString;
        return this;
    }

    /**
     * Sets the title text for the pick photo button.
     *
     *
     * @param pickPhotoString The String to use for pick photo button
     * @return The {@link com.mivirel.orbitsmarthome.shared.dialogs.PixioPhotoPickerDialogFragment}
     */
    public PixioPhotoPickerDialogFragment setPickPhotoString(String pickPhotoString) {
        mPickPhotoString = pickPhotoString;
        return this;
    }

    /**
     * Sets the title text for the cancel button
     *
     * @param cancelString The String to use for the cancel button
     * @return The {@link com.mivirel.orbitsmarthome.shared.dialogs.PixioPhotoPickerDialogFragment}
     */
    public PixioPhotoPickerDialogFragment setCancelString(String cancelString) {
        mCancelString = cancelString;
        return this;
    }

    /**
     * Sets the theme resource used to build the picker dialog
     * @param themeId Style resource describing the theme to use.
     */
    public PixioPhotoPickerDialogFragment setTheme(int themeId) {
        mThemeId = themeId;
        return this;
    }

    /**
     * Order must match the position checks in onItemClick: with a camera it is take, pick, cancel;
     * without one it is pick, cancel.
     */
    private String[] getListItems(){
        return mCanTakePicture?
                new String[]{mTakePhotoString, mPickPhotoString, mCancelString}:
                new String[]{mPickPhotoString, mCancelString};
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        //check to see if the OS can handle taking a picture
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The take-photo option is offered only when some installed app can handle the capture
        // intent; this flag also decides every list position below.
        mCanTakePicture = takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null;

        //set the default photo picker dialog strings
        mCancelString = getString(R.string.zone_image_picker_cancel);
        mTakePhotoString = getString(R.string.zone_image_picker_take_photo);

        mPickPhotoString = getString(R.string.zone_image_picker_choose_from_library);

        //get the items to show in the list
        String[] listItems = getListItems();

        //set the adapter on the list
        ListView photoPickerListView = new ListView(getActivity());
        photoPickerListView.setAdapter(new ArrayAdapter<String>(getActivity(),
                android.R.layout.select_dialog_item, listItems));

        photoPickerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Positions shift by one when no camera exists, so position 0 means take photo
                // with a camera and pick photo without one.
                if (mCanTakePicture && position == 0) {//Option 0 is take picture if available

                    // The capture result carries no data, so the target Uri and mImagePath are
                    // saved in fields and read back in onActivityResult.
                    mImageUri = createImageUri();

                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                    startActivityForResult(takePictureIntent, REQUEST_TAKE_IMAGE);
                } else if ((mCanTakePicture && position == 1) //Pick photo is option 1 if take picture is available or option 0 if not
                        || (!mCanTakePicture && position == 0)) {

                    Intent intent;
                    // From KitKat on, ACTION_OPEN_DOCUMENT returns document Uris that
                    // getRealPathFromURI_API19 knows how to resolve; older versions use
                    // ACTION_GET_CONTENT.
                    if (Utilities.isKitKatOrGreater()) {
                        intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    } else {
                        intent = new Intent(Intent.ACTION_GET_CONTENT);
                    }
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType(mIntentType); //images

                    startActivityForResult(Intent.createChooser(intent,
                            getString(R.string.zone_image_picker_select_image)), REQUEST_PICK_IMAGE);

                } else if ((mCanTakePicture && position == 2) //Cancel is option 2 if take picture is available or option 1 if not
                        || (!mCanTakePicture && position == 1)) {

                    if (mOnPhotoPickedListener != null) {
                        // A cancel passes RESULT_CANCELLED, so getBitmapFromResult shows nothing
                        // and the listener receives null.
                        mOnPhotoPickedListener.onPicked(getBitmapFromResult(RESULT_CANCELLED, mImageUri, getDegreesRotated(mImagePath)));
                    }

                    mDialog.dismiss();
                }
            }
        });

        // A theme id of 0 means none was set, so the builder is created without a theme.
        mDialog = mThemeId == 0 ? new AlertDialog.Builder(getActivity()).setView(photoPickerListView).create() :
                new AlertDialog.Builder(getActivity(), mThemeId).setView(photoPickerListView).create();

        return mDialog;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A user cancel (RESULT_CANCELED) sends nothing and leaves the dialog open; any other
        // non-OK code is reported as an error and the listener receives null.
        if (requestCode == REQUEST_TAKE_IMAGE) {
            if(resultCode == Activity.RESULT_OK) {
                if (mOnPhotoPickedListener != null) {
                    // The camera wrote to mImagePath, so the EXIF rotation is read from that file
                    // path.
                    mOnPhotoPickedListener.onPicked(getBitmapFromResult(RESULT_OK, mImageUri, getDegreesRotated(mImagePath)));
                }
                mDialog.dismiss();
            } else if (resultCode != Activity.RESULT_CANCELED) {
                if (mOnPhotoPickedListener != null) {
                    mOnPhotoPickedListener.onPicked(getBitmapFromResult(ERROR_TAKE_PHOTO, null, 0));
                }
                mDialog.dismiss();
            }
        } else if (requestCode == REQUEST_PICK_IMAGE) {
            if(resultCode == Activity.RESULT_OK){
                if (mOnPhotoPickedListener != null) {
                    Uri imageUri = data.getData();
                    int degreesRotated = 0;
                    // EXIF data is read only when storage permission is held; otherwise the picked
                    // image is used with no rotation (degrees 0).
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        degreesRotated = getDegreesRotated(uriToFilename(imageUri));
                    }
                    mOnPhotoPickedListener.onPicked(getBitmapFromResult(RESULT_OK, imageUri, degreesRotated));
                }
                mDialog.dismiss();
            }else if (resultCode != Activity.RESULT_CANCELED) {
                if (mOnPhotoPickedListener != null) {
                    mOnPhotoPickedListener.onPicked(getBitmapFromResult(ERROR_PICK_PHOTO, null, 0));
                }
                mDialog.dismiss();
            }
        }
    }

    /**
     * Creates a Uri for an image that will be taken.
     * @return Uri
     */
    private Uri createImageUri() {

        // Images go under the app's external Pictures directory, in a "pixio" subfolder.
        File mediaStorageDir = new File(getActivity().getApplicationContext().getExternalFilesDir(
                Environment.DIRECTORY_PICTURES), "pixio");

        /*
        Create a storage directory for the images if
        it doesn't exist.
         */
        if (!mediaStorageDir.exists()) {
            // If the folder cannot be made, the error is reported and the dialog dismissed, but a
            // Uri is still built and returned for the capture intent.
            if (!mediaStorageDir.mkdirs()) {
                if (mOnPhotoPickedListener != null) {
                    mOnPhotoPickedListener.onPicked(getBitmapFromResult(ERROR_TAKE_PHOTO, null, 0));
                }
                mDialog.dismiss();
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        mImagePath = mediaStorageDir.getPath() + File.separator +
                "IMG_" + timeStamp + ".jpg";

        File mediaFile;

        mediaFile = new File(mImagePath);

        return Uri.fromFile(mediaFile);
    }


    /**
     * Converts a Uri to an File and corrects its orientation if necessary
     */
    private void correctImageOrientation(Uri imageUri) {
        String imageFileName = uriToFilename(imageUri);
        correctImageOrientation(imageFileName);
    }

    /**
     * A null name is ignored; an undefined or normal orientation returns early and the file is not
     * rewritten.
     */
    private void correctImageOrientation(String imageFileName){
        if (imageFileName != null) {
            try {
                ExifInterface exif = new ExifInterface(imageFileName);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
                Matrix matrix = new Matrix();
                switch (orientation) {
                    case ExifInterface.ORIENTATION_UNDEFINED:
                    case ExifInterface.ORIENTATION_NORMAL:
                        return;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        matrix.postRotate(90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        matrix.postRotate(180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        matrix.postRotate(270);
                        break;
                }
                rotateImage(imageFileName, matrix);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the three rotation tags give a result of 90, 180 or 270; mirrored orientations,
     * unreadable files and null paths all give 0.
     */
    private int getDegreesRotated(String imageFileName){
        int degrees = 0;
        if (imageFileName != null) {
            try {
                ExifInterface exif = new ExifInterface(imageFileName);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        degrees = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        degrees = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        degrees = 270;
                        break;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return degrees;
    }


    /**
     * This function is used to rotate a Uri of an image and return a Bitmap of that image.
     * @param context The context. Provided by getApplicationContext()
     * @param uri     The Uri of the image to rotate
     * @param angle   The angle in degrees to rotate the image.
     * @return the rotated Bitmap, or null if the image could not be loaded
     */
    public static Bitmap rotateImageUri(Context context, Uri uri, int angle) {
        Bitmap imageBitmap = null;

        try {
            imageBitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
        } catch (IOException e) {
            e.printStackTrace();
       }

        // rotateBitmap returns null when the bitmap could not be loaded.
        return rotateBitmap(imageBitmap, angle);
    }

    public static Bitmap rotateImagePath(String imagePath, int angle) {
        Bitmap imageBitmap = BitmapFactory.decodeFile(imagePath);

        return rotateBitmap(imageBitmap, angle);
    }


    /**
     * If createBitmap fails, the error is logged and the unrotated bitmap is returned in place of
     * the rotated one.
     */
    private static Bitmap rotateBitmap(Bitmap imageBitmap, int angle){
        if(imageBitmap == null){
            return null;
        }

        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap rotateBitmap = imageBitmap;
        try {
            rotateBitmap = Bitmap.createBitmap(imageBitmap, 0, 0, imageBitmap.getWidth(), imageBitmap.getHeight(), matrix, true);
        }catch (Exception e){
            Crashlytics.logException(e);
        }
        return rotateBitmap;
    }

    /**
     * This function is used to rotate an image, given its file path.
     *
     * @param imageFileName the file path of the image.
     * @param matrix        the matrix containing the rotation angle,
     */
    private void rotateImage(String imageFileName, Matrix matrix) {

        Bitmap imageBitmap = BitmapFactory.decodeFile(imageFileName);

        Bitmap rotateBitmap = Bitmap.createBitmap(imageBitmap, 0, 0, imageBitmap.getWidth(), imageBitmap.getHeight(), matrix, true);

        saveBitmap(rotateBitmap, imageFileName);
        // The rotated copy is recycled inside saveBitmap, and the source is recycled here, so
        // neither bitmap is usable after this call.
        imageBitmap.recycle();
    }

    /**
     * This function is used to save bitmaps
     * @param bitmap The bitmap to be saved
     * @param imageFileName The filename path that the bitmap is to be saved to
     */
    private void saveBitmap(Bitmap bitmap, String imageFileName) {
        FileOutputStream out = null;

        try {
            out = new FileOutputStream(imageFileName);
            // Quality 100 is the highest JPEG quality, which keeps re-encoding loss small when the
            // file is saved over itself.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        bitmap.recycle();
    }



    /**
     * Creates a String filename given the Uri of a file.
     * @param uri
     * @return String path
     */
    private String uriToFilename(Uri uri) {

        String path;

        // Before KitKat, picked Uris are looked up directly in the media DATA column; from KitKat
        // on, document ids are used.
        if (Utilities.isBeforeKitKat()) {
            path = getRealPathFromURI_API11to18(uri);
        } else {
            path = getRealPathFromURI_API19(uri);
        }

        return path;
    }


    private String getRealPathFromURI_API11to18(Uri contentUri) {

        String[] proj = {MediaStore.Images.Media.DATA};
        String result = null;

        CursorLoader cursorLoader = new CursorLoader(getActivity(), contentUri, proj, null, null, null);

        Cursor cursor = cursorLoader.loadInBackground();

        if (cursor != null) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            // The result of moveToFirst is not checked, so an empty cursor goes straight to
            // getString.
            cursor.moveToFirst();
            result = cursor.getString(column_index);
        }

        return result;
    }


    @TargetApi(Build.VERSION_CODES.KITKAT)
    private String getRealPathFromURI_API19(Uri uri) {

        // A document id without exactly one colon, or with no matching media row, leaves the empty
        // string, not null.
        String filePath = "";

        Context context = getActivity();

        if (DocumentsContract.isDocumentUri(context, uri)) {

            // A document id such as "image:42" splits into "image" and "42"; the second part is
            // looked up as the media _ID.
            String wholeID = DocumentsContract.getDocumentId(uri);

            // Split at colon, use second item in the array
            String[] splits = wholeID.split(":");

            if (splits.length == 2) {

                String id = splits[1];
                String[] column = {MediaStore.Images.Media.DATA};

                // where id is equal to
                String sel = MediaStore.Images.Media._ID + "=?";

                Cursor cursor = context.getContentResolver().
                        query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                column, sel, new String[]{id}, null);

                if (cursor != null) {
                    int columnIndex = cursor.getColumnIndex(column[0]);

                    if (cursor.moveToFirst()) {
                        filePath = cursor.getString(columnIndex);
                    }
                    cursor.close();
                }
            }
        } else {
            // A Uri that is not a document Uri is taken as a path directly; for a file Uri this
            // gives the file path.
            filePath = uri.getPath();
        }

        return filePath;
    }

    @Nullable
    private Bitmap getBitmapFromResult(@PhotoPickerResultType int result, Uri imageUri, int degreesRotated) {
        Bitmap bitmap = null;

        if(result == PixioPhotoPickerDialogFragment.RESULT_OK){
            try {
                Bitmap image = null;
                // With no rotation, or when the rotated load failed, the image is decoded again
                // without rotation.
                if(degreesRotated != 0){
                    image = PixioPhotoPickerDialogFragment.rotateImageUri(getContext().getApplicationContext(), imageUri, degreesRotated);
                }
                if(image == null){
                    image = MediaStore.Images.Media.getBitmap(
                            getContext().getContentResolver(), imageUri);
                }

                bitmap = Utilities.cropZoneBitmap(image);

            }catch (Exception e) {
                if (!getActivity().isDestroyed()) {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.unexpected_error, Toast.LENGTH_SHORT).show();
                }

            } catch (OutOfMemoryError e) {
                if(!getActivity().isDestroyed()) {
                    if(getArguments() != null){
                        String alertContext = AnswerCustomEvent.getAlertContextStringFromString(getArguments().getString(ALERT_CONTEXT_KEY));
                        new OrbitAlertDialogBuilder(getActivity(), alertContext, "error", "large_image")
                                .setTitleId(R.string.zone_image_too_large_title)
                                .setMessageId(R.string.zone_image_too_large)
                                .addButton(R.string.okay, null)
                                .show();
                    }else{
                        new OrbitAlertDialogBuilder(getActivity(), "none", "error", "large_image")
                                .setTitleId(R.string.zone_image_too_large_title)
                                .setMessageId(R.string.zone_image_too_large)
                                .addButton(R.string.okay, null)
                                .show();
                    }
                }
            }
        }else if(result == ERROR_PICK_PHOTO || result == ERROR_TAKE_PHOTO || result == ERROR_UNKNOWN){
            // Every error result shows a toast and returns null; RESULT_CANCELLED returns null
            // without a toast.
            Toast.makeText(getContext().getApplicationContext(), R.string.unexpected_error, Toast.LENGTH_SHORT).show();
        }

        return bitmap;
    }

    /**
     * Checks permissions for reading from photo storage
     * Used by the activity that needs to check permissions
     * @param activity
     * @return true if permission was previously granted
     */
    public static boolean checkStoragePermission(Activity activity) {
        boolean hasPreviouslyGrantedPermission = false;
        if(activity != null) {
            String permissionToCheck = Manifest.permission.READ_EXTERNAL_STORAGE;
            // Returns false and requests the permission when it is missing; the result arrives in
            // onRequestPermissionsResult with READ_STORAGE_PERMISSION.
            if (ContextCompat.checkSelfPermission(activity.getApplicationContext(), permissionToCheck) != PackageManager.PERMISSION_GRANTED) {
                // android 6+ explicit permission request
                ActivityCompat.requestPermissions(activity,
                        new String[]{permissionToCheck},
                        READ_STORAGE_PERMISSION);
            } else {
                hasPreviouslyGrantedPermission = true;
            }
        }
        return hasPreviouslyGrantedPermission;
    }

    /**
     * Checks permissions for reading from photo storage
     * Used by the fragment that needs to check permissions
     * @param fragment
     * @return true if permission was previously granted
     */
    public static boolean checkStoragePermission(Fragment fragment) {
        boolean hasPreviouslyGrantedPermission = false;
        if(fragment != null) {
            String permissionToCheck = Manifest.permission.READ_EXTERNAL_STORAGE;
            if (ContextCompat.checkSelfPermission(fragment.getActivity(), permissionToCheck) != PackageManager.PERMISSION_GRANTED) {
                // android 6+ explicit permission request
                fragment.requestPermissions(new String[]{permissionToCheck},
                        READ_STORAGE_PERMISSION);
            } else {
                hasPreviouslyGrantedPermission = true;
            }
        }
        return hasPreviouslyGrantedPermission;
    }

    /**
     * Called in the onRequestPermissionsResult of an Activity to check  permission denied results for photo picker permissions
     * @param activity
     * @return true if permission was granted
     */
    public static boolean onRequestPermissionsResult(Activity activity, int requestCode, @NonNull String[] permissions,
                                                     @NonNull int[] grantResults) {
        // Other request codes return false without a toast, so callers can pass along every
        // result.
        boolean isGranted = false;
        switch (requestCode) {
            case READ_STORAGE_PERMISSION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    isGranted = true;
                } else {
                    if(activity != null) {
                        Toast.makeText(activity.getApplicationContext(), R.string.permission_not_allowed, Toast.LENGTH_SHORT).show();
                    }
                }
                return isGranted;
        }
        return isGranted;
    }
}
