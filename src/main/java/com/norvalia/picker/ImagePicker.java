package com.norvalia.picker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import com.norvalia.BasePage;
import com.norvalia.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Picks an image. The builder offers the camera or the gallery, keeps the picture in the app's
 * files as folderName/imageName (".png" for a PNG from the gallery, ".jpg" otherwise) and hands
 * that file's Uri to the OnImagePickedListener itself, so the caller needs no onActivityResult.
 * pickImage and getImageFromResult serve screens that take the gallery result in their own
 * onActivityResult.
 */
public class ImagePicker {

    public interface OnImagePickedListener {
        void onImagePicked(Uri uri);
    }

    public interface OnDismissListener {
        void onDismiss();
    }

    private final Activity activity;
    private final int requestCode;
    private OnImagePickedListener imagePickedListener;
    private OnDismissListener dismissListener;
    private String imageName = "image";
    private String folderName = "images";
    private int color = Color.BLACK;

    /** requestCode is the code the camera or gallery is started with. */
    public ImagePicker(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    public ImagePicker setOnImagePickedListener(OnImagePickedListener listener) {
        this.imagePickedListener = listener;
        return this;
    }

    public ImagePicker setImageName(String imageName) {
        this.imageName = imageName;
        return this;
    }

    public ImagePicker setFolderName(String folderName) {
        this.folderName = folderName;
        return this;
    }

    /** The colour of the chooser's title. */
    public ImagePicker setColor(int color) {
        this.color = color;
        return this;
    }

    public ImagePicker setOnDismissListener(OnDismissListener listener) {
        this.dismissListener = listener;
        return this;
    }

    /** Shows the choice of camera or gallery. */
    public void show() {
        TextView title = new TextView(activity);
        title.setText("Select Image");
        title.setTextColor(color);
        title.setTextSize(20);
        title.setPadding(40, 30, 40, 10);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setCustomTitle(title)
                .setItems(new CharSequence[]{"Camera", "Gallery"}, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        start(which == 0 ? new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                                : new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
                    }
                })
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                if (dismissListener != null) dismissListener.onDismiss();
            }
        });
        dialog.show();
    }

    /** Starts the camera or the gallery from a fragment without a view, which gets the result. */
    private void start(Intent intent) {
        ResultFragment fragment = new ResultFragment();
        fragment.picker = this;
        activity.getFragmentManager().beginTransaction().add(fragment, "ImagePicker").commitNow();
        try {
            fragment.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            // no camera or gallery application, or the camera permission is not granted
            com.crash.reporting.CrashReporter.logException(e);
            activity.getFragmentManager().beginTransaction().remove(fragment).commitNow();
            BasePage.showMessage(activity, activity.getResources().getString(R.string.error_occured), R.drawable.error);
        }
    }

    /** Keeps the picked picture under the image name and gives its Uri to the listener. */
    void deliver(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || imagePickedListener == null) return;
        try {
            File folder = activity.getExternalFilesDir(null);
            if (folder == null) folder = activity.getFilesDir();
            folder = new File(folder, folderName);
            folder.mkdirs();
            File file;
            Uri picked = data.getData();
            if (picked != null) {
                boolean png = "image/png".equals(activity.getContentResolver().getType(picked)) || picked.toString().endsWith(".png");
                file = new File(folder, imageName + (png ? ".png" : ".jpg"));
                InputStream in = activity.getContentResolver().openInputStream(picked);
                OutputStream out = new FileOutputStream(file);
                byte[] chunk = new byte[8192];
                int n;
                while ((n = in.read(chunk)) > 0) out.write(chunk, 0, n);
                in.close();
                out.close();
            } else {
                // the camera without an output file returns the picture itself
                file = new File(folder, imageName + ".jpg");
                OutputStream out = new FileOutputStream(file);
                ((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
            }
            imagePickedListener.onImagePicked(Uri.fromFile(file));
        } catch (Exception e) {
            e.printStackTrace();
            com.crash.reporting.CrashReporter.logException(e);
            BasePage.showMessage(activity, activity.getResources().getString(R.string.error_occured), R.drawable.error);
        }
    }

    /** Receives the camera or gallery result for the picker that started it. */
    public static class ResultFragment extends Fragment {
        ImagePicker picker;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            getFragmentManager().beginTransaction().remove(this).commit();
            if (picker != null) picker.deliver(resultCode, data);
        }
    }

    /** Opens the gallery; the result comes to the activity's onActivityResult under requestCode. */
    public static void pickImage(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), requestCode);
    }

    /** The picture of a pickImage (or camera) result, null when nothing was picked. */
    public static Bitmap getImageFromResult(Context context, int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) return null;
        if (data.getData() != null) return BasePage.getBitmapFromUri(context, data.getData());
        return (Bitmap) data.getExtras().get("data");
    }
}
