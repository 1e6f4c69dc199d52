package com.lanvaza.today.activity;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.lanvaza.today.R;

import java.io.File;

/**
 * Base of screens that let the user take or pick a photo and crop it square. The subclass's
 * onActivityResult drives the steps: REQUEST_TAKE_PHOTO (3023) means the camera has written
 * cameraPhotoUri, REQUEST_PICK_PHOTO (3021) brings the gallery's image URI, and REQUEST_CROP_PHOTO
 * (3024) means the cropped image is in croppedPhoto.
 *
 * Both files live in the cache folder "photos" and are handed to the camera and crop apps as
 * content URIs of the FileProvider with authority {package}.fileprovider.
 */
public abstract class PickPhotoActivity extends SwipeActionBarActivity {

    protected static final int REQUEST_PICK_PHOTO = 3021;
    protected static final int REQUEST_TAKE_PHOTO = 3023;
    protected static final int REQUEST_CROP_PHOTO = 3024;

    private static final String PHOTO_DIR = "photos";
    private static final String FILE_PROVIDER_SUFFIX = ".fileprovider";
    /**
     * Width and height in pixels of the cropped image.
     */
    private static final int CROP_SIZE = 300;

    /**
     * Where the camera writes the photo.
     */
    protected Uri cameraPhotoUri;
    /**
     * Where the crop app writes the square image.
     */
    protected File croppedPhoto;
    protected ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fixed names, so the paths are the same when the activity is re-created while the
        // camera or crop app is in front.
        File photoDir = new File(getCacheDir(), PHOTO_DIR);
        photoDir.mkdirs();
        cameraPhotoUri = getContentUri(new File(photoDir, "camera_temp.jpg"));
        croppedPhoto = new File(photoDir, "croped_temp.jpg");
    }

    /**
     * Asks whether to take a new photo or choose one from the gallery.
     */
    protected void doPickPhotoAction() {
        String[] items = {getString(R.string.take_photo), getString(R.string.pick_photo_from_gallery)};
        new AlertDialog.Builder(this)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            doTakePhoto();
                        } else {
                            doPickPhotoFromGallery();
                        }
                    }
                })
                .show();
    }

    private void doTakePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        putOutput(intent, cameraPhotoUri);
        startForResult(intent, REQUEST_TAKE_PHOTO);
    }

    private void doPickPhotoFromGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startForResult(intent, REQUEST_PICK_PHOTO);
    }

    /**
     * The camera has written its photo to uri; it is cropped into croppedPhoto next.
     */
    protected void processPhotoByCameraThenCrop(Uri uri) {
        doCropPhoto(uri, croppedPhoto);
    }

    /**
     * Crops the image at uri to a square and has the crop app write it as a JPEG to output.
     */
    protected void doCropPhoto(Uri uri, File output) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", CROP_SIZE);
        intent.putExtra("outputY", CROP_SIZE);
        intent.putExtra("scale", true);
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        // The image goes to the file, not back in the result.
        intent.putExtra("return-data", false);
        putOutput(intent, getContentUri(output));
        startForResult(intent, REQUEST_CROP_PHOTO);
    }

    private Uri getContentUri(File file) {
        return FileProvider.getUriForFile(this, getPackageName() + FILE_PROVIDER_SUFFIX, file);
    }

    /**
     * Sets output as the intent's EXTRA_OUTPUT. It is also put in the clip data, as only the data
     * and clip URIs get the read and write grants that let the other app use them.
     */
    private void putOutput(Intent intent, Uri output) {
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.setClipData(ClipData.newRawUri(MediaStore.EXTRA_OUTPUT, output));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    private void startForResult(Intent intent, int requestCode) {
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            // No camera, gallery or crop app on the device.
            Toast.makeText(this, R.string.msg_error, Toast.LENGTH_SHORT).show();
        }
    }
}
