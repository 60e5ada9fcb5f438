/*
 * Shows the signed-in user's profile for the selected organization and lets them change the photo
 * or the password. Most fields come from the organization's User, but the email is the stored
 * USER_LOGIN preference, and empty fields show a not-assigned string. Clickable views carry string
 * tags and share one onClick that dispatches on the tag. A new photo from the camera or the
 * gallery returns through onActivityResult and is uploaded as Base64 by UploadUserImageTask unless
 * training mode is on. updateImage() redraws the avatar from the user's stored image URL; in
 * training mode it is called directly.
 */
package co.pellavio.ontracktrackables.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.entities.User;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.tasks.UploadUserImageTask;
import co.pellavio.ontracktrackables.util.Dialogs;
import co.pellavio.ontracktrackables.util.ImageOperations;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

public class ProfileActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Tags set on clickable views; onClick compares a view's tag with these to choose the action.
     */
    private final static String CHANGE_PROFILE_PICTURE = "CHANGE_PROFILE_PICTURE";
    private final static String CHANGE_PASSWORD = "CHANGE_PASSWORD";

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    private final static int REQUEST_CAMERA = 1;
    private final static int SELECT_FILE = 2;

    /**
     * The most recent captured or picked photo; it is read only to build the Base64 upload
     * payload.
     */
    private Bitmap selectedBitmap;
    private TextView tvUserName;
    private CircleImageView civUserImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        loadActionBar();
        loadMainActivity();
    }

    private void loadActionBar() {
        ColorDrawable colorDrawable = new ColorDrawable();
        // The bar colour is the resource id supplied by OnTrackManager; the up arrow it enables is
        // handled in onOptionsItemSelected.
        colorDrawable.setColor(ContextCompat.getColor(this, OnTrackManager.getInstance().getActionBarColor()));
        getSupportActionBar().setBackgroundDrawable(colorDrawable);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void loadMainActivity() {
        civUserImage = (CircleImageView) findViewById(R.id.civ_user_image);

        User user = OnTrackManager.getInstance().getSelectedOrganization().getUser();
        // An empty URL means the user has no photo, so the bundled default avatar is shown instead
        // of calling the image loader.
        if (user.getImageURL().equals("")) civUserImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.default_user));
        else ImageLoader.getInstance().displayImage(user.getImageURL(), civUserImage);

        CircleImageView civEditUserImage = (CircleImageView) findViewById(R.id.civ_edit_user_image);
        civEditUserImage.setTag(CHANGE_PROFILE_PICTURE);
        civEditUserImage.setOnClickListener(this);

        tvUserName = (TextView) findViewById(R.id.tv_user_name);
        tvUserName.setText(user.getFirstName() + " " + user.getLastName());

        TextView tvUserOrganization = (TextView) findViewById(R.id.tv_user_organization);
        // An empty organization name falls back to the not-assigned text; the phone, address,
        // country and city fields below follow the same pattern.
        tvUserOrganization.setText(OnTrackManager.getInstance().getSelectedOrganization().getName().isEmpty() ? getString(R.string.not_assigned) : OnTrackManager.getInstance().getSelectedOrganization().getName());

        TextView tvUserMobilePhone = (TextView) findViewById(R.id.tv_user_mobile_phone);
        tvUserMobilePhone.setText(user.getMobilePhone().isEmpty() ? getString(R.string.not_assigned) : user.getMobilePhone());

        TextView tvUserEmail = (TextView) findViewById(R.id.tv_user_email);
        // The email shown is the login stored in preferences, not a field of User.
        tvUserEmail.setText(OnTrackManager.getInstance().getSharedPreference("USER_LOGIN"));

        TextView tvUserAddress = (TextView) findViewById(R.id.tv_user_address);
        tvUserAddress.setText(user.getAddress().isEmpty() ? getString(R.string.not_assigned) : user.getAddress());

        TextView tvUserCountry = (TextView) findViewById(R.id.tv_user_country);
        tvUserCountry.setText(user.getCountry().isEmpty() ? getString(R.string.not_assigned) : user.getCountry());

        TextView tvUserCity = (TextView) findViewById(R.id.tv_user_city);
        tvUserCity.setText(user.getCity().isEmpty() ? getString(R.string.not_assigned) : user.getCity());

        TextView tvMyEarnings = (TextView) findViewById(R.id.tv_my_earnings);
        tvMyEarnings.setOnClickListener(v -> startActivity(new Intent(this, MyEarningsActivity.class)));

        TextView tvChangePassword = (TextView) findViewById(R.id.tv_change_password);
        tvChangePassword.setTag(CHANGE_PASSWORD);
        tvChangePassword.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home: {
                // The up arrow just closes this screen, returning to the one that opened it.
                finish();
                return true;
            }

            default: {
                return super.onOptionsItemSelected(menuItem);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Every view registered with this listener gets a tag in loadMainActivity, so the tag is
        // expected to be present here.
        String action = view.getTag().toString();

        if (action.equals(CHANGE_PROFILE_PICTURE)) {
            // The gallery option is offered unless access to the device's photos was denied
            // (GET_DEVICE_PHOTOS_DENIED); then only the camera is available.
            if (!OnTrackManager.getInstance().getSharedPreferenceBoolean("GET_DEVICE_PHOTOS_DENIED")) {
                final CharSequence[] items = { getString(R.string.profile_activity_take_photo), getString(R.string.profile_activity_select_photo), getString(R.string.cancel) };

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.profile_activity_change_photo));
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // Choices are matched by their label text rather than by index; anything
                        // else, which here is cancel, just dismisses.
                        if (items[item].equals(getString(R.string.profile_activity_take_photo))) {
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            startActivityForResult(intent, REQUEST_CAMERA);
                        } else if (items[item].equals(getString(R.string.profile_activity_select_photo))) {
                            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            intent.setType("image/*");
                            // Wrapped in a chooser so the user picks the gallery app; the result
                            // comes back under SELECT_FILE.
                            startActivityForResult(Intent.createChooser(intent, getString(R.string.profile_activity_select_file)), SELECT_FILE);
                        } else {
                            dialog.dismiss();
                        }
                    }
                });
                builder.show();
            } else {
                // Gallery access was denied, so the list offers only the camera and cancel.
                final CharSequence[] items = { getString(R.string.profile_activity_take_photo), getString(R.string.cancel) };

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.profile_activity_change_photo));
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        if (items[item].equals(getString(R.string.profile_activity_take_photo))) {
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            startActivityForResult(intent, REQUEST_CAMERA);
                        } else {
                            dialog.dismiss();
                        }
                    }
                });
                builder.show();
            }
        } else if (action.equals(CHANGE_PASSWORD)) {
            // Dialogs handles the password change itself; this activity only opens it.
            Dialogs.getInstance().showChangePasswordDialog(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled camera or picker result is ignored and the current avatar stays.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CAMERA) {
                // With no output URI given, the camera app returns a small thumbnail Bitmap in the
                // "data" extra, which is the image used here.
                selectedBitmap = (Bitmap) data.getExtras().get("data");

                // In training mode nothing is sent; the avatar is just reloaded from the stored
                // URL.
                if (!OnTrackManager.getInstance().isTrainingModeEnabled()) {
                    UploadUserImageTask uploadUserImageTask = new UploadUserImageTask(this);
                    // Passes the endpoint path followed by target, person, id_person, the user id,
                    // image and the Base64 photo; the thread-pool executor lets it run alongside
                    // other tasks instead of queuing behind them.
                    uploadUserImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "ws/api/web/v1/w-s-profile/upload-image", "target", "person", "id_person", OnTrackManager.getInstance().getSelectedOrganization().getUser().getId(), "image", ImageOperations.bitmapToBase64(selectedBitmap));
                } else {
                    updateImage();
                }
            } else if (requestCode == SELECT_FILE) {
                // The picked content URI is resolved to a path before decoding.
                String path = ImageOperations.getPath(data.getData(), this);

                try {
                    // Local files are decoded through the sampling helper at 400 by 400 to keep
                    // the bitmap small; any other path is fetched as a URL.
                    if (ImageOperations.imageIsLocalResource(path)) {
                        selectedBitmap = ImageOperations.decodeSampledBitmapFromPath(path, 400, 400);
                    } else {
                        selectedBitmap = ImageOperations.bitmapFromUrl(path);
                    }

                    // Same branch as for the camera: upload outside training mode, otherwise only
                    // a local redraw.
                    if (!OnTrackManager.getInstance().isTrainingModeEnabled()) {
                        UploadUserImageTask uploadUserImageTask = new UploadUserImageTask(this);
                        uploadUserImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "ws/api/web/v1/w-s-profile/upload-image", "target", "person", "id_person", OnTrackManager.getInstance().getSelectedOrganization().getUser().getId(), "image", ImageOperations.bitmapToBase64(selectedBitmap));
                    } else {
                        updateImage();
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    public void updateImage() {
        // Reads the URL from the selected organization's User at call time, so it shows whatever
        // that object holds then.
        ImageLoader.getInstance().displayImage(OnTrackManager.getInstance().getSelectedOrganization().getUser().getImageURL(), civUserImage);
    }
}
