/*
 * Robolectric tests of the side-menu screens, run after logging in as the driver and selecting
 * organization 1. Each test opens a screen by clicking a menu entry on the main activity and
 * taking the activity it starts, then reads its views or drives its dialogs. The photo tests
 * deliver fake camera or gallery results and compare the stub's profile_images record with the
 * user's image URL and the picture shown. The password tests check the backend directly through
 * logIn, and the password is restored in a finally block because the backend is shared.
 */
package co.pellavio.ontracktrackables.jobs;

import static co.pellavio.ontracktrackables.jobs.EntryJobsTest.dialogMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import co.pellavio.ontracktrackables.AppRun;
import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.activities.MainActivity;
import co.pellavio.ontracktrackables.activities.MyEarningsActivity;
import co.pellavio.ontracktrackables.activities.MyRoutesActivity;
import co.pellavio.ontracktrackables.activities.MyVehiclesActivity;
import co.pellavio.ontracktrackables.activities.OrganizationActivity;
import co.pellavio.ontracktrackables.activities.ProfileActivity;
import co.pellavio.ontracktrackables.activities.TrackablesListActivity;
import co.pellavio.ontracktrackables.entities.Organization;
import co.pellavio.ontracktrackables.entities.RouteSchedule;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.managers.WebServicesManager;
import co.pellavio.ontracktrackables.stubs.StubServers;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Instant;
import java.util.List;

/** The side menu's profile, my routes, my vehicles and organization screens, with organization 1 selected. */
@RunWith(RobolectricTestRunner.class)
public class ProfileMenuJobsTest {

    private MainActivity main;

    @Before
    public void selectOrganization() {
        OnTrackManager.getInstance().setSharedPreference("SESSION_TOKEN", null); // as in EntryJobsTest
        main = AppRun.logIn(AppRun.DRIVER, AppRun.DRIVER_PASSWORD);
        ListView list = main.findViewById(R.id.lv_objects);
        // The test waits until the adapter exists and lists both organizations.
        AppRun.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // The order of the two organizations is not relied on: if the first row is not id "1", the
        // second one is used.
        int first = ((Organization) list.getAdapter().getItem(0)).getId().equals("1") ? 0 : 1;
        list.performItemClick(null, first, first);
        AppRun.waitUntil(() -> OnTrackManager.getInstance().getSelectedOrganization() != null);
    }

    @Test
    public void theProfileShowsTheUsersData() {
        ProfileActivity profile = open(R.id.ll_profile, ProfileActivity.class);
        assertEquals("Carlos Ramirez", text(profile, R.id.tv_user_name));
        assertEquals("Northfield School", text(profile, R.id.tv_user_organization));
        assertEquals(AppRun.DRIVER, text(profile, R.id.tv_user_email));
        assertEquals("3001234567", text(profile, R.id.tv_user_mobile_phone));
        assertEquals("Bogota", text(profile, R.id.tv_user_city));
    }

    @Test
    public void aPhotoFromTheCameraIsUploadedAndShownBack() {
        ProfileActivity profile = open(R.id.ll_profile, ProfileActivity.class);
        // Item 0 starts an image capture, and the result carries the bitmap in the "data" extra.
        // Its width of 16 is what the shown picture is later checked against.
        Intent camera = choosePhotoSource(profile, 0); // take a photo
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", redPicture(16, 12)));
        assertUploadedAndShownBack(profile, 16);
    }

    @Test
    public void aPhotoFromTheGalleryIsUploadedAndShownBack() throws Exception {
        ProfileActivity profile = open(R.id.ll_profile, ProfileActivity.class);
        Intent chooser = choosePhotoSource(profile, 1); // select photo
        // Item 1 starts a chooser that wraps an ACTION_PICK intent.
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // A 20×10 red PNG is written to the app's files directory and returned as a file URI, as a
        // gallery pick would be.
        File picked = new File(profile.getFilesDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            redPicture(20, 10).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(profile).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertUploadedAndShownBack(profile, 20);
    }

    @Test
    public void theNewPasswordLogsInAndTheOldOneNoLonger() {
        ProfileActivity profile = open(R.id.ll_profile, ProfileActivity.class);
        // A wrong current password must bring up the wrong-password message while the original
        // password still logs in with 200.
        fill(passwordDialog(profile), "wrong-current", "Newpass1!", "Newpass1!");
        AppRun.waitUntil(() -> dialogMessage(profile) != null);
        assertEquals(profile.getString(R.string.error_wrong_password), dialogMessage(profile));
        assertEquals(200, logIn(AppRun.DRIVER_PASSWORD));

        // The error dialog fragment is removed so the next message wait reads the following dialog
        // rather than this one.
        profile.getSupportFragmentManager().beginTransaction().remove(profile.getSupportFragmentManager().findFragmentByTag("generalInformationDialogFragment")).commitNow();
        try {
            fill(passwordDialog(profile), AppRun.DRIVER_PASSWORD, "Newpass1!", "Newpass1!");
            AppRun.waitUntil(() -> profile.getString(R.string.profile_activity_change_password_success_message).equals(dialogMessage(profile)));
            assertEquals(200, logIn("Newpass1!"));
            // After the change the old password is refused with 422.
            assertEquals(422, logIn(AppRun.DRIVER_PASSWORD));
        } finally {
            // The backend is shared by the tests of this run.
            WebServicesManager.executeTask(null, true, WebServicesManager.PUT, "ws/api/web/v1/w-s-profile/change-user-password",
                    "old_password", "Newpass1!", "password", AppRun.DRIVER_PASSWORD);
        }
    }

    @Test
    public void thePasswordRuleRefusesBlankMismatchedAndWeakPasswordsWithoutARequest() {
        ProfileActivity profile = open(R.id.ll_profile, ProfileActivity.class);
        DialogFragment dialog = passwordDialog(profile);

        // A blank new password must set the blank-field error on that field.
        fill(dialog, AppRun.DRIVER_PASSWORD, "", "");
        assertEquals(profile.getString(R.string.blank_field), field(dialog, R.id.et_new_password).getError().toString());
        // Mismatched passwords must put the error on the confirmation field instead.
        fill(dialog, AppRun.DRIVER_PASSWORD, "Newpass1!", "Newpass2!");
        assertEquals(profile.getString(R.string.profile_activity_different_passwords), field(dialog, R.id.et_confirm_new_password).getError().toString());
        // A weak password is reported in a dialog, not as a field error.
        fill(dialog, AppRun.DRIVER_PASSWORD, "newpass1!", "newpass1!"); // no capital letter
        assertEquals(profile.getString(R.string.profile_activity_change_password_wrong_format), dialogMessage(profile));

        // No loading dialog and an unchanged login show that none of the three attempts reached
        // the backend.
        assertNull(profile.getSupportFragmentManager().findFragmentByTag("loadingDialogFragment"));
        assertEquals(200, logIn(AppRun.DRIVER_PASSWORD));
    }

    @Test
    public void myEarningsListTheTotalOfEachVehicle() {
        ProfileActivity profile = open(R.id.ll_profile, ProfileActivity.class);
        AppRun.click(profile, R.id.tv_my_earnings);
        MyEarningsActivity earnings = AppRun.next(profile, MyEarningsActivity.class);

        ListView list = earnings.findViewById(R.id.lv_my_earnings);
        AppRun.waitUntil(() -> list.getAdapter() != null);
        // Two vehicles are listed. The first row's plate is checked exactly, but its total only
        // for being present.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("ABC123", text(row, R.id.tv_plate));
        assertNotNull(text(row, R.id.tv_total));
    }

    @Test
    public void myRoutesOpenTheirPassengersWithFilterAndCaretakers() {
        MyRoutesActivity routes = open(R.id.ll_my_routes, MyRoutesActivity.class);
        ListView list = routes.findViewById(R.id.lv_my_routes);
        int position = 0;
        while (!((RouteSchedule) list.getAdapter().getItem(position)).getId().equals("11")) position++;
        TextView label = list.getAdapter().getView(position, null, list).findViewById(R.id.tv_route_passengers);
        assertEquals(routes.getString(R.string.my_routes_activity_passengers), label.getText().toString());
        label.performClick();

        TrackablesListActivity passengers = AppRun.next(routes, TrackablesListActivity.class);
        ListView trackables = passengers.findViewById(R.id.lv_trackables);
        // Four passengers are listed before filtering, and "mat" must leave exactly one.
        assertEquals(4, trackables.getAdapter().getCount());
        AppRun.type(passengers, R.id.et_filter, "mat");
        AppRun.waitUntil(() -> trackables.getAdapter().getCount() == 1);
        View row = trackables.getAdapter().getView(0, null, trackables);
        assertEquals("Mateo Lopez", text(row, R.id.tv_name));

        row.findViewById(R.id.tv_caretakers).performClick();
        AppRun.waitUntil(() -> passengers.getSupportFragmentManager().findFragmentByTag("caretakersDialogFragment") != null);
    }

    @Test
    public void myVehiclesCheckTheGpsOfTheTappedVehicle() {
        // A position timestamped now is stored for the tracking device, so the GPS check that
        // follows finds a recent fix.
        StubServers.state().storePosition("359710045123451", 4.70, -74.04, 20, 90, 9, Instant.now());
        MyVehiclesActivity vehicles = open(R.id.ll_my_vehicles, MyVehiclesActivity.class);
        ListView list = vehicles.findViewById(R.id.lv_my_vehicles);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("ABC123", text(row, R.id.tv_vehicle_plate));

        // No route is open: the tapped vehicle is the one checked.
        row.findViewById(R.id.tv_check_status).performClick();
        // The row is rebuilt on each poll until its status text turns to the GPS-ok string.
        AppRun.waitUntil(() -> text(list.getAdapter().getView(0, null, list), R.id.tv_check_status).equals(vehicles.getString(R.string.tracking_device_gps_ok)));
    }

    @Test
    public void theOrganizationIconInTheMenuReturnsToTheOrganizations() {
        AppRun.click(main, R.id.iv_hamburger);
        AppRun.click(main, R.id.iv_select_organization);
        ListView list = main.findViewById(R.id.lv_objects);
        // After returning, the list shows the two organizations again and no organization is
        // selected.
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getItem(0) instanceof Organization);
        assertNull(OnTrackManager.getInstance().getSelectedOrganization());
    }

    @Test
    public void theOrganizationScreenShowsTheSelectedOrganization() {
        OrganizationActivity organization = open(R.id.rl_organization, OrganizationActivity.class);
        assertEquals("Northfield School", text(organization, R.id.tv_organization_name));
        assertEquals("School transport", text(organization, R.id.tv_organization_description));
        assertEquals("transport@northfield.example", text(organization, R.id.tv_organization_email));
    }

    private <T extends Activity> T open(int menuEntry, Class<T> screen) {
        // The entry is clicked on the main activity, and the activity it starts is returned cast
        // to the expected screen.
        AppRun.click(main, menuEntry);
        return AppRun.next(main, screen);
    }

    /** Opens the change-photo dialog, taps the given item and returns the intent the screen started. */
    private static Intent choosePhotoSource(ProfileActivity profile, int item) {
        AppRun.click(profile, R.id.civ_edit_user_image);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        return shadowOf(profile).getNextStartedActivityForResult().intent;
    }

    private static Bitmap redPicture(int width, int height) {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The picture is solid red, so any pixel read back can be checked for red.
        picture.eraseColor(Color.RED);
        return picture;
    }

    private static void assertUploadedAndShownBack(ProfileActivity profile, int width) {
        // Success is the upload message. The newest profile_images record's image_path must equal
        // the user's image URL.
        AppRun.waitUntil(() -> profile.getString(R.string.profile_activity_photo_uploaded_message).equals(dialogMessage(profile)));
        List<JSONObject> images = StubServers.state().records("profile_images");
        String url = images.get(images.size() - 1).optString("image_path");
        assertEquals(url, OnTrackManager.getInstance().getSelectedOrganization().getUser().getImageURL());
        // The screen shows the picture the backend now serves at that address.
        ImageView image = profile.findViewById(R.id.civ_user_image);
        // Matching the width sent (16 or 20) proves the new picture is shown. Pixel (8, 6) lies
        // inside both 16×12 and 20×10, and the loose bounds allow for lossy colour.
        AppRun.waitUntil(() -> image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == width);
        int pixel = ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(8, 6);
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 50); // the JPEG's red
    }

    private static DialogFragment passwordDialog(ProfileActivity profile) {
        AppRun.click(profile, R.id.tv_change_password);
        // The fragment is added asynchronously, so the test waits for its tag before returning it.
        AppRun.waitUntil(() -> profile.getSupportFragmentManager().findFragmentByTag("changePasswordDialogFragment") != null);
        return (DialogFragment) profile.getSupportFragmentManager().findFragmentByTag("changePasswordDialogFragment");
    }

    /** Types the three fields and presses accept (the rule is checked 250 ms later). */
    private static void fill(DialogFragment dialog, String current, String password, String confirmation) {
        // The fragment can exist before its dialog does, so the fields are read only once
        // getDialog is non-null.
        AppRun.waitUntil(() -> dialog.getDialog() != null);
        field(dialog, R.id.et_current_password).setText(current);
        field(dialog, R.id.et_new_password).setText(password);
        field(dialog, R.id.et_confirm_new_password).setText(confirmation);
        dialog.getDialog().findViewById(R.id.tv_accept).performClick();
        // Three always-true waits give posted work a chance to run before the caller reads errors
        // or messages.
        for (int i = 0; i < 3; i++) AppRun.waitUntil(() -> true);
    }

    private static EditText field(DialogFragment dialog, int id) {
        return dialog.getDialog().findViewById(id);
    }

    /** The backend's answer to logging in as the driver with this password. */
    private static int logIn(String password) {
        // Only the status code in first is returned, such as 200 or 422.
        return WebServicesManager.executeTask(null, false, WebServicesManager.POST, "ws/api/web/v1/w-s-authentication/login",
                "email", AppRun.DRIVER, "password", password).first;
    }

    private static String text(Activity activity, int id) {
        // The text of a view in an activity, read as a String.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View row, int id) {
        // The same read for a view in a row built from an adapter.
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
