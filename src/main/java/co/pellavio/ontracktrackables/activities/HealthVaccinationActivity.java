/*
 * Screen for attaching up to two vaccination certificate files, chosen from the device or taken
 * with the camera, to the selected organization's user. It reads and updates the
 * VaccinationCertificate held by OnTrackManager, and shows each slot's state through
 * setFileInformation. The field type records which slot (1 or 2) is being filled. addFile sets it,
 * uploadFile sends it along with the file, and fileUploaded uses it to decide where the returned
 * URL goes. Camera photos go to a file whose path is kept in currentPhotoPath across activity
 * recreation, then are scaled, rotated, re-encoded as PNG and uploaded. The second slot can be
 * deleted through a background task, and urlDeleted then clears it locally.
 */
package co.pellavio.ontracktrackables.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.entities.FileObject;
import co.pellavio.ontracktrackables.entities.User;
import co.pellavio.ontracktrackables.entities.VaccinationCertificate;
import co.pellavio.ontracktrackables.managers.ApplicationManager;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.tasks.DeleteVaccinationFileTask;
import co.pellavio.ontracktrackables.tasks.UploadVaccinationFileTask;
import co.pellavio.ontracktrackables.util.Dialogs;

import com.google.android.gms.common.util.IOUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.joda.time.DateTime;

public class HealthVaccinationActivity extends BaseActivity{
    /**
     * Request code for the document picker, matched in onActivityResult. It only has to differ
     * from REQUEST_CAMERA, not from the permission request codes, which come back through
     * onRequestPermissionsResult instead.
     */
    private static final int SELECT_FILE = 0;

    private LinearLayout llNotAttached;
    private TextView tvUrl1;
    private TextView tvUrlArrow1;
    private TextView tvType1;
    private ImageView ivEdit1;
    private LinearLayout llSecondAttachment;
    private TextView tvUrl2;
    private TextView tvUrlArrow2;
    private TextView tvType2;
    private ImageView ivEdit2;
    private ImageView ivDelete2;
    private Button bAddSecondAttachment;

    /**
     * Target slot for the next upload: 1 for url, 2 for url2. It is saved in onSaveInstanceState
     * because the picker or camera may cause this activity to be recreated before the result
     * arrives.
     */
    private int type = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored before loadActivity runs so that a pending picker or camera result still knows
        // its slot and photo path.
        if(savedInstanceState != null){
            type = savedInstanceState.getInt("type", 1);
            currentPhotoPath = savedInstanceState.getString("currentPhotoPath");
        }
        setContentView(R.layout.activity_health_vaccination);

        loadActionBar();
        loadActivity();

        // The explanation dialog appears only while the permission is missing and was not denied
        // before. onRequestPermissionsResult sets the denied flag when the user refuses.
        if(!ApplicationManager.hasPermission(Manifest.permission.CAMERA)){
            if(!OnTrackManager.getInstance().getSharedPreferenceBoolean("ACCESS_DEVICE_CAMERA_DENIED")){
                Dialogs.getInstance().showAcceptDialogWithEvent(this, this.getString(R.string.ontrack_says),
                        this.getString(R.string.permission_camera), this.getString(R.string.accept), false, v ->
                                ActivityCompat.requestPermissions(HealthVaccinationActivity.this,
                                new String[]{Manifest.permission.CAMERA},
                                ACCESS_CAMERA));
            }
        }

        // Same pattern as the camera check, but for storage. It uses its own preference flag and
        // its own request code.
        if(!ApplicationManager.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            if(!OnTrackManager.getInstance().getSharedPreferenceBoolean("GET_DEVICE_PHOTOS_DENIED")){
                Dialogs.getInstance().showAcceptDialogWithEvent(this, this.getString(R.string.ontrack_says),
                        this.getString(R.string.permission_files), this.getString(R.string.accept), false, v ->
                                ActivityCompat.requestPermissions(HealthVaccinationActivity.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        WRITE_EXTERNAL_STORAGE));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("type", type);
        outState.putString("currentPhotoPath", currentPhotoPath);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return true;
    }

    private void loadActionBar(){
        ColorDrawable colorDrawable = new ColorDrawable();
        colorDrawable.setColor(ContextCompat.getColor(this, OnTrackManager.getInstance().getActionBarColor()));
        getSupportActionBar().setBackgroundDrawable(colorDrawable);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void loadActivity(){
        llNotAttached = findViewById(R.id.ll_not_attached);
        tvUrl1 = findViewById(R.id.tv_url_1);
        tvUrlArrow1 = findViewById(R.id.tv_url_arrow_1);
        tvType1 = findViewById(R.id.tv_type_1);
        ivEdit1 = findViewById(R.id.iv_edit_1);
        llSecondAttachment = findViewById(R.id.ll_second_attachment);
        tvUrl2 = findViewById(R.id.tv_url_2);
        tvUrlArrow2 = findViewById(R.id.tv_url_arrow_2);
        tvType2 = findViewById(R.id.tv_type_2);
        ivEdit2 = findViewById(R.id.iv_edit_2);
        ivDelete2 = findViewById(R.id.iv_delete_2);

        Button bAttach = findViewById(R.id.b_attach);
        bAddSecondAttachment = findViewById(R.id.b_add_second_attachment);

        // Only hides the "not attached" panel. The attachment rows beneath it stay as loadActivity
        // set them.
        bAttach.setOnClickListener(v -> {
            llNotAttached.setVisibility(View.GONE);
        });

        tvUrl1.setOnClickListener(view -> {viewFile1();});
        tvUrlArrow1.setOnClickListener(view -> {viewFile1();});
        ivEdit1.setOnClickListener(view -> {addFile(1);});

        tvUrl2.setOnClickListener(view -> {viewFile2();});
        tvUrlArrow2.setOnClickListener(view -> {viewFile2();});
        ivEdit2.setOnClickListener(view -> {addFile(2);});
        ivDelete2.setOnClickListener(view -> {deleteUrl();});

        // A second attachment is offered only once the first slot holds a non-empty URL.
        bAddSecondAttachment.setOnClickListener(v -> {
            if(!"".equals(OnTrackManager.getInstance().getSelectedOrganization().getUser().getHealth().getVaccinationCertificate().getUrl())){
                addFile(2);
            }
        });

        // Makes sure a VaccinationCertificate exists before any getUrl call, so the rest of the
        // screen can read it without checking for null.
        User user = OnTrackManager.getInstance().getSelectedOrganization().getUser();
        if(user.getHealth().getVaccinationCertificate() == null){
            user.getHealth().setVaccinationCertificate(new VaccinationCertificate());
        }
        VaccinationCertificate vaccinationCertificate = user.getHealth().getVaccinationCertificate();

        if(vaccinationCertificate.getUrl().isEmpty()){
            llNotAttached.setVisibility(View.VISIBLE);
        }else{
            llNotAttached.setVisibility(View.GONE);
        }

        setFileInformation(vaccinationCertificate.getUrl(),1);
        setFileInformation(vaccinationCertificate.getUrl2(),2);

        // Second-slot layout. With no first file, both the second row and its add button are
        // hidden. With a first file, the add button shows only while url2 is null, and the row
        // shows once url2 is set.
        if(vaccinationCertificate.getUrl().isEmpty()) {
            llSecondAttachment.setVisibility(View.GONE);
            bAddSecondAttachment.setVisibility(View.GONE);
        }else{
            if(vaccinationCertificate.getUrl2() == null) {
                llSecondAttachment.setVisibility(View.GONE);
                bAddSecondAttachment.setVisibility(View.VISIBLE);
            }else{
                llSecondAttachment.setVisibility(View.VISIBLE);
                bAddSecondAttachment.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills the row for slot 1 or slot 2, depending on type. Any type other than 1 is treated as
     * slot 2. A null or empty url shows the upload prompt and hides the arrow, and for slot 2 also
     * the delete icon. Otherwise the row shows "see file" with the slot number.
     */
    private void setFileInformation(String url,int type){
        if(type == 1) {
            if (url == null || url.isEmpty()) {
                tvUrl1.setText(this.getString(R.string.health_vaccination_activity_upload_file));
                tvUrlArrow1.setVisibility(View.INVISIBLE);
            } else {
                tvUrl1.setText(this.getString(R.string.health_vaccination_activity_see_file) + " 1");
                tvUrlArrow1.setVisibility(View.VISIBLE);
            }

            if (url == null || url.isEmpty()) {
                tvType1.setText("");
            } else if (url.toLowerCase().contains("jpg") || url.toLowerCase().contains("jpeg") || url.toLowerCase().contains("png")) {
                tvType1.setText(this.getString(R.string.health_vaccination_activity_image));
            } else if (url.toLowerCase().contains("pdf")) {
                tvType1.setText(this.getString(R.string.health_vaccination_activity_pdf));
            } else {
                tvType1.setText(this.getString(R.string.health_vaccination_activity_file));
            }
        }else{
            if (url == null || url.isEmpty()) {
                tvUrl2.setText(this.getString(R.string.health_vaccination_activity_upload_file));
                tvUrlArrow2.setVisibility(View.INVISIBLE);
                ivDelete2.setVisibility(View.GONE);
            } else {
                tvUrl2.setText(this.getString(R.string.health_vaccination_activity_see_file) + " 2");
                tvUrlArrow2.setVisibility(View.VISIBLE);
                ivDelete2.setVisibility(View.VISIBLE);
            }

            if (url == null || url.isEmpty()) {
                tvType2.setText("");
            } else if (url.toLowerCase().contains("jpg") || url.toLowerCase().contains("jpeg") || url.toLowerCase().contains("png")) {
                tvType2.setText(this.getString(R.string.health_vaccination_activity_image));
            } else if (url.toLowerCase().contains("pdf")) {
                tvType2.setText(this.getString(R.string.health_vaccination_activity_pdf));
            } else {
                tvType2.setText(this.getString(R.string.health_vaccination_activity_file));
            }
        }
    }

    /**
     * Stores the slot first so the later upload, and then fileUploaded, target it. The options
     * offered depend on which permissions are granted: both gives file and photo, storage only
     * gives file, camera only gives photo. With neither permission, nothing is shown.
     */
    private void addFile(int type){
        this.type = type;
        if (ApplicationManager.hasPermission(Manifest.permission.CAMERA) || ApplicationManager.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if(ApplicationManager.hasPermission(Manifest.permission.CAMERA) && ApplicationManager.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final CharSequence[] items = {this.getString(R.string.health_vaccination_activity_select_file), this.getString(R.string.health_vaccination_activity_take_photo), this.getString(R.string.cancel)};
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(this.getString(R.string.health_vaccination_activity_select_file_option_message));
                // The tapped entry is found by comparing its localized text, so the item order in
                // the array does not matter. Cancel falls through to dismiss.
                builder.setItems(items, (DialogInterface dialog, int item) -> {
                    if (items[item].equals(this.getString(R.string.health_vaccination_activity_take_photo))) {
                        showCameraIntent();
                    } else if (items[item].equals(this.getString(R.string.health_vaccination_activity_select_file))) {
                        showSelectFileIntent();
                    } else {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }else{
                if(!ApplicationManager.hasPermission(Manifest.permission.CAMERA) && ApplicationManager.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    final CharSequence[] items = {this.getString(R.string.health_vaccination_activity_select_file), this.getString(R.string.cancel)};
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(this.getString(R.string.health_vaccination_activity_select_file_option_message));
                    builder.setItems(items, (DialogInterface dialog, int item) -> {
                        if (items[item].equals(this.getString(R.string.health_vaccination_activity_select_file))) {
                            showSelectFileIntent();
                        } else {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }else {
                    if(ApplicationManager.hasPermission(Manifest.permission.CAMERA) && !ApplicationManager.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        final CharSequence[] items = {this.getString(R.string.health_vaccination_activity_take_photo), this.getString(R.string.cancel)};
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(this.getString(R.string.health_vaccination_activity_select_file_option_message));
                        builder.setItems(items, (DialogInterface dialog, int item) -> {
                            if (items[item].equals(this.getString(R.string.health_vaccination_activity_take_photo))) {
                                showCameraIntent();
                            } else {
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                    }
                }
            }
        }
    }

    /**
     * Permission request codes, reported back in onRequestPermissionsResult. They share values
     * with SELECT_FILE and REQUEST_CAMERA without clashing, because they arrive through a
     * different callback.
     */
    private static final int ACCESS_CAMERA = 0;
    private static final int WRITE_EXTERNAL_STORAGE = 1;
    private static final int REQUEST_CAMERA = 1;
    /**
     * Absolute path of the file the camera app writes into. createImageFile sets it, and it is
     * saved and restored with the instance state.
     */
    private String currentPhotoPath;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        // Cancelled or failed picks are ignored entirely, so no upload starts.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SELECT_FILE) {
                if(returnedIntent != null){
                    try {
                        // The File is built from the URI path only to be passed along with the
                        // upload. The actual content is read through the ContentResolver.
                        File file = new File(returnedIntent.getData().getPath());
                        InputStream inputStream = getContentResolver().openInputStream(returnedIntent.getData());
                        byte[] bytes;
                        try {
                            // The whole document is read into memory before uploading. The finally
                            // block closes the stream even if reading throws.
                            bytes = IOUtils.toByteArray(inputStream);
                        } finally {
                            if (inputStream != null) {
                                inputStream.close();
                            }
                        }
                        String mime = getContentResolver().getType(returnedIntent.getData());
                        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(this.getContentResolver().getType(returnedIntent.getData()));

                        // The upload name is "file-" followed by the current DateTime text, a dot,
                        // and the extension MimeTypeMap gives for the resolver's MIME type.
                        uploadFile(file,bytes,mime,"file-"+ DateTime.now().toString()+"."+extension);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }else if (requestCode == REQUEST_CAMERA) {
                try {
                    // The photo is read from the path stored before the camera launched, not from
                    // the returned intent. EXTRA_OUTPUT makes the camera write to that file
                    // instead.
                    Bitmap bm = BitmapFactory.decodeFile(currentPhotoPath);

                    // Limit the longer side to 1000 px, keeping the aspect ratio
                    if(bm.getWidth() > 1000 || bm.getHeight() > 1000){
                        if(bm.getWidth() > bm.getHeight()){
                            // Integer arithmetic keeps the aspect ratio. For example, 4000x3000
                            // becomes 1000 x 1000*3000/4000 = 1000x750, and a portrait 3000x4000
                            // becomes 750x1000. Smaller images are left as they are.
                            bm = Bitmap.createScaledBitmap(bm,1000,1000*bm.getHeight()/bm.getWidth(),false);
                        }else{
                            bm = Bitmap.createScaledBitmap(bm,1000*bm.getWidth()/bm.getHeight(),1000,false);
                        }
                    }

                    ExifInterface exif = new ExifInterface(currentPhotoPath);
                    // The orientation is read from the original file's EXIF, because a decoded
                    // Bitmap carries no orientation. It defaults to 1 (normal) when the tag is
                    // absent.
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
                    int rotation = exifToDegrees(orientation);
                    Matrix matrix = new Matrix();
                    // A new rotated bitmap is built whenever the tag is non-zero. For
                    // ORIENTATION_NORMAL, exifToDegrees gives 0, so the copy is unrotated.
                    if (orientation != 0.f) {
                        matrix.preRotate(rotation);
                        bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
                    }

                    // The PNG is written into the app's cache directory under a name built from
                    // the current time.
                    String fileName = "file-"+ DateTime.now().toString()+".png";
                    File f = new File(this.getCacheDir(),fileName );
                    f.createNewFile();

                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality argument has no effect on the encoded bytes.
                    bm.compress(Bitmap.CompressFormat.PNG, 50, bos);
                    byte[] bytes = bos.toByteArray();

                    FileOutputStream fos = new FileOutputStream(f);
                    fos.write(bytes);
                    fos.flush();
                    fos.close();

                    // The bytes are re-read from the written file rather than reusing the
                    // in-memory array, and uploaded with a fixed image/png MIME type. Any
                    // exception along the way is only printed, and no upload happens.
                    uploadFile(f,getFileBytes(f),"image/png",fileName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Remembers a denied permission so the explanation dialog is not shown again
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case ACCESS_CAMERA: {
                // Stores true only when the first result is a denial. A grant, or an empty result
                // array, stores false, so the explanation dialog can appear again.
                OnTrackManager.getInstance().setSharedPreference("ACCESS_DEVICE_CAMERA_DENIED", grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED);
                break;
            }
            case WRITE_EXTERNAL_STORAGE: {
                OnTrackManager.getInstance().setSharedPreference("GET_DEVICE_PHOTOS_DENIED", grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED);
                break;
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private File createTemporaryFile(String part, String ext) throws Exception{
        File tempDir= Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File tempFile = File.createTempFile(part, ext, tempDir);

        return tempFile;
    }

    /**
     * Sizes the buffer from the file length, cast to int, and fills it with one read call.
     */
    private static byte[] getFileBytes(File file) throws IOException{
        int length = (int) file.length();
        byte[] result = new byte[length];
        BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file));
        inputStream.read(result, 0, length);
        inputStream.close();
        return result;
    }

    /**
     * Wraps the file in a single-element list, passing "file" as the last FileObject argument. The
     * task's varargs are the endpoint path followed by alternating key and value strings:
     * fk_person_role with the user's value, and type with the current slot.
     */
    private void uploadFile(File file,byte[]bytes,String mime, String fileName){
        ArrayList<FileObject> files = new ArrayList<>();
        files.add(new FileObject(file,bytes, mime,fileName,"file"));

        new UploadVaccinationFileTask(this,files).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                "ws/api/web/v1/assistance-device/upload-vaccination-certificate",
                "fk_person_role",
                String.valueOf(OnTrackManager.getInstance().getSelectedOrganization().getUser().getFkPersonRole()),
                "type",
                String.valueOf(type));

    }

    /**
     * Records the URL in the slot held by type and refreshes that row, then shows a confirmation
     * dialog. The add-second button is hidden first. It comes back only when slot 1 was filled
     * while url2 is still null.
     */
    public void fileUploaded(String url){
        if(type == 2){
            llSecondAttachment.setVisibility(View.VISIBLE);
        }

        bAddSecondAttachment.setVisibility(View.GONE);

        VaccinationCertificate vaccinationCertificate = OnTrackManager.getInstance().getSelectedOrganization().getUser().getHealth().getVaccinationCertificate();
        if(type == 1){
            vaccinationCertificate.setUrl(url);
            if(vaccinationCertificate.getUrl2() == null) {
                bAddSecondAttachment.setVisibility(View.VISIBLE);
            }
        }else if(type == 2){
            vaccinationCertificate.setUrl2(url);
        }

        setFileInformation(url,type);

        Dialogs.getInstance().showAcceptDialog(this,this.getString(R.string.ontrack_says),
                this.getString(R.string.health_vaccination_activity_file_uploaded),this.getString(R.string.accept),false);
    }

    /**
     * Opens the stored URL with whatever app handles ACTION_VIEW. Nothing happens while slot 1 is
     * empty.
     */
    private void viewFile1(){
        VaccinationCertificate vaccinationCertificate = OnTrackManager.getInstance().getSelectedOrganization().getUser().getHealth().getVaccinationCertificate();
        if(vaccinationCertificate.getUrl() != null && !vaccinationCertificate.getUrl().isEmpty()){
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(vaccinationCertificate.getUrl()));
            startActivity(i);
        }
    }

    private void viewFile2(){
        VaccinationCertificate vaccinationCertificate = OnTrackManager.getInstance().getSelectedOrganization().getUser().getHealth().getVaccinationCertificate();
        if(vaccinationCertificate.getUrl2() != null && !vaccinationCertificate.getUrl2().isEmpty()){
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(vaccinationCertificate.getUrl2()));
            startActivity(i);
        }
    }

    private void deleteUrl(){
        // The callback value 0 is treated as the "yes" choice. Any other value returns without
        // sending the delete request.
        Dialogs.getInstance().showAcceptCancelDialog(this,this.getString(R.string.health_vaccination_activity_delete),this.getString(R.string.health_vaccination_activity_delete_confirmation),this.getString(R.string.yes),this.getString(R.string.no),false,v -> {
            if (v != 0) return;
            new DeleteVaccinationFileTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"ws/api/web/v1/assistance-device/delete-url-for-vaccination-certificate",
                    "fk_person_role",
                    String.valueOf(OnTrackManager.getInstance().getSelectedOrganization().getUser().getFkPersonRole()));
        });
    }

    /**
     * Only slot 2 is cleared locally. The row is reset to the upload prompt, and the user can add
     * a second file again.
     */
    public void urlDeleted(){
        VaccinationCertificate vaccinationCertificate = OnTrackManager.getInstance().getSelectedOrganization().getUser().getHealth().getVaccinationCertificate();
        vaccinationCertificate.setUrl2(null);
        setFileInformation(vaccinationCertificate.getUrl2(), 2);
        bAddSecondAttachment.setVisibility(View.VISIBLE);
        llSecondAttachment.setVisibility(View.GONE);
    }


    private void showSelectFileIntent(){
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, SELECT_FILE);
    }

    private void showCameraIntent(){
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // If the target file cannot be created, the IOException is swallowed, photoFile stays
        // null, and the camera is never launched.
        File photoFile = null;
        try {
            photoFile = createImageFile();
        } catch (IOException ignored) {
        }
        if (photoFile != null) {
            // The authority string must match a FileProvider declared in the app manifest, or
            // getUriForFile throws. The content URI lets the camera app write into this app's
            // private directory.
            Uri photoURI = FileProvider.getUriForFile(this,
                    "co.pellavio.ontracktrackables.android.fileprovider",
                    photoFile);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            startActivityForResult(takePictureIntent,REQUEST_CAMERA);
        }
    }

    private File createImageFile() throws IOException {
        // createTempFile adds a unique number between the prefix and ".jpg", so two photos taken
        // in the same second still get different files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,
                ".jpg",
                storageDir
        );

        // Must be set before the camera starts, because onActivityResult reads the photo back from
        // this path.
        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Maps the three EXIF rotation values to degrees. For example, ORIENTATION_ROTATE_90 gives 90.
     * Every other value, including normal, unknown and the flip variants, gives 0.
     */
    private int exifToDegrees(int exifOrientation) {
        int rotation = 0;
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            rotation = 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            rotation = 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            rotation = 270;
        }
        return rotation;
    }
}
