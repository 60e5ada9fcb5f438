/*
 * Scans QR codes with the camera and turns each code into a pickup or delivery step for the
 * selected route schedule. After a scan it plays a sound and starts a GetTrackableFromQRTask with
 * the code and the selected organization. Preview resumes two seconds later. trackableFound
 * matches the result to a trackable of the selected route schedule. Depending on the route type,
 * whether the schedule has started, and the trackable's status, it sends an event or shows an
 * error banner. Each outcome fills a banner, which hides itself after five seconds, and the banner
 * text is spoken. Camera start and stop follow the lifecycle and the camera-permission flow.
 */
package co.pellavio.ontracktrackables.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.entities.Trackable;
import co.pellavio.ontracktrackables.managers.DeviceManager;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.tasks.GetTrackableFromQRTask;
import co.pellavio.ontracktrackables.tasks.SendEventTask;
import co.pellavio.ontracktrackables.util.Convertions;
import co.pellavio.ontracktrackables.util.Dialogs;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class ScannerActivity extends BaseActivity implements ZXingScannerView.ResultHandler
{
    /**
     * Sent with every camera request. onRequestPermissionsResult does not compare against it; it
     * only rechecks the permission.
     */
    private final static int PERMISSION_REQUEST_CODE = 200;

    private ZXingScannerView svScanner;
    private CircleImageView civTrackableImage;
    private ImageView ivRisk;
    private TextView tvTrackableName;
    private TextView tvMessage;
    private ImageView ivInfo;
    private LinearLayout llInfo;

    /**
     * Last scanned text. trackableCodeNotFound uses it to search the route schedule locally.
     */
    private String qr;

    /**
     * Camera index for startCamera: 0 or 1, switched by the change-camera icon.
     */
    private int defaultCamera = 0;

    /**
     * Set in onPause only when permission is held. onResume then restarts just the camera that was
     * stopped. Without permission, starting is left to the permission callbacks.
     */
    private boolean cameraPaused = false;

    /**
     * Only one pending hide at a time; setBanner cancels the previous timer.
     */
    private Timer bannerTimer;

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);
        loadActionBar();
        loadActivity();

        // The handler is set before the camera starts, so the first scan is delivered.
        svScanner.setResultHandler(this);

        if (checkPermission())
        {
            svScanner.startCamera(defaultCamera);
        }
        else
        {
            requestPermission();
        }
    }

    @Override public void onPause()
    {
        super.onPause();
        cameraPaused = checkPermission();
        svScanner.stopCamera();
    }

    @Override public void onResume()
    {
        super.onResume();
        if (cameraPaused && checkPermission())
        {
            cameraPaused = false;
            svScanner.startCamera(defaultCamera);
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                finish();
                return true;
            }
            default:
            {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    private void loadActionBar()
    {
        ColorDrawable colorToDrawable = new ColorDrawable();
        colorToDrawable.setColor(ContextCompat.getColor(this, OnTrackManager.getInstance().getActionBarColor()));
        getSupportActionBar().setBackgroundDrawable(colorToDrawable);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void loadActivity()
    {
        svScanner = (ZXingScannerView) findViewById(R.id.sv_scanner);
        llInfo = (LinearLayout) findViewById(R.id.ll_info);
        civTrackableImage = (CircleImageView) findViewById(R.id.civ_trackable_image);
        ivRisk = (ImageView) findViewById(R.id.iv_risk);
        tvTrackableName = (TextView) findViewById(R.id.tv_trackable_name);
        tvMessage = (TextView) findViewById(R.id.tv_message);
        ivInfo = (ImageView) findViewById(R.id.iv_info);

        // Only QR codes are decoded; any other barcode in view is ignored.
        List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
        formats.add(BarcodeFormat.QR_CODE);
        svScanner.setFormats(formats);

        svScanner.setAutoFocus(true);

        ImageView ivChangeCamera = (ImageView) findViewById(R.id.iv_change_camera);
        ivChangeCamera.setOnClickListener(view ->
        {
            // The open camera is stopped before the other index is opened. The index flips 0→1 or
            // 1→0.
            svScanner.stopCamera();
            defaultCamera = (defaultCamera == 0 ? 1 : 0);
            svScanner.startCamera(defaultCamera);
        });
    }

    private boolean checkPermission()
    {
        return (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * On API 23+ without permission and without a rationale, the saved flag decides the next step.
     * If a request was already made, the system will not ask again, so a dialog offers the app
     * settings. Otherwise this is the first request. If a rationale is due, an explaining dialog
     * comes first. Every other case requests directly and records the flag.
     */
    private void requestPermission()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            if (!checkPermission() && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA))
            {
                // shouldShowRequestPermissionRationale returns false both before the first request
                // and after "don't ask again"; this flag tells those two apart.
                boolean requested = OnTrackManager.getInstance().getSharedPreferenceBoolean("CAMERA_ACCESS_REQUESTED");
                if (requested)
                {
                    // Permission permanently denied: offer to open the app settings
                    Dialogs.getInstance().setListener(which ->
                    {
                        // Only button 0 opens the settings; any other button leaves the camera
                        // off.
                        if (which == 0)
                        {
                            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            i.setData(uri);
                            // onActivityResult ignores this request code and just checks the
                            // permission again on return.
                            startActivityForResult(i, 666);
                        }
                    });
                    Dialogs.getInstance().showAcceptCancelDialog(
                            this,
                            getString(R.string.ontrack_says),
                            getString(R.string.scanner_activity_denied_message),
                            getString(R.string.scanner_activity_setup),
                            getString(R.string.cancel),
                            false
                    );
                }
                else
                {
                    OnTrackManager.getInstance().setSharedPreference("CAMERA_ACCESS_REQUESTED", true);
                    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE);
                }
            }
            else if (!checkPermission() && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA))
            {
                Dialogs.getInstance().setListener(new Dialogs.DialogActionButtonListener()
                {
                    @Override
                    public void onDialogButtonClick(int buttonPressed)
                    {
                        // The flag is saved before asking, so a later denial leads to the settings
                        // branch.
                        if (buttonPressed == 0)
                        {
                            OnTrackManager.getInstance().setSharedPreference("CAMERA_ACCESS_REQUESTED", true);
                            ActivityCompat.requestPermissions(ScannerActivity.this, new String[]{android.Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE);
                        }
                    }
                });
                Dialogs.getInstance().showAcceptCancelDialog(
                        this,
                        getString(R.string.scanner_activity_camera_permission_title),
                        getString(R.string.scanner_activity_camera_permission_message),
                        getString(R.string.scanner_activity_camera_permission_grant),
                        getString(R.string.cancel),
                        false
                );
            }
            else
            {
                OnTrackManager.getInstance().setSharedPreference("CAMERA_ACCESS_REQUESTED", true);
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE);
            }
        }
        else
        {
            OnTrackManager.getInstance().setSharedPreference("CAMERA_ACCESS_REQUESTED", true);
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE);
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The camera starts only if the permission is really held; grantResults is not read.
        if (checkPermission())
        {
            svScanner.startCamera(defaultCamera);
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (checkPermission())
        {
            svScanner.startCamera(defaultCamera);
        }
    }

    @Override public void handleResult(Result result)
    {
        // ZXingScannerView stops delivering results after handleResult until resumeCameraPreview
        // is called, which waitAndResume does after 2000 ms.
        playSound(R.raw.scanner_tag);
        qr = result.getText();
        GetTrackableFromQRTask getTrackableFromQRTask = new GetTrackableFromQRTask(this);
        // The first argument is the endpoint path; the rest are key/value pairs.
        getTrackableFromQRTask.executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR,
                "ws/api/web/v1/trackable/get-trackable-from-qr",
                "id_organization",
                OnTrackManager.getInstance().getSelectedOrganization().getId(),
                "code_qr",
                qr
        );
        waitAndResume();
    }

    public void trackableFound(Trackable trackable)
    {
        // The looked-up trackable is replaced by the entry of the selected route schedule with the
        // same code. A null means the trackable is not on this route.
        Trackable realTrackable = OnTrackManager.getInstance().getSelectedRouteSchedule().getTrackableByCode(trackable.getId());

        if (realTrackable != null)
        {
            DateTime utc = DateTime.now().withZone(DateTimeZone.UTC);
            String id_device;
            // In emergency mode this phone's IMEI is sent; otherwise the IMEI of the selected
            // vehicle's tracking device is used.
            if (OnTrackManager.getInstance().getSelectedRouteSchedule().isInEmergencyMode())
            {
                id_device = DeviceManager.getInstance().getImei();
            }
            else
            {
                id_device = OnTrackManager.getInstance().getSelectedVehicle().getTrackingDevice().getImei();
            }

            // Route type 0 sends "EV-TP" only for a trackable whose status is 0. Any other status
            // shows banner case 2, already picked up.
            if (OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getType() == 0)
            {
                // The task is built before the status check, but only the branch that calls
                // setParams gives it parameters.
                SendEventTask sendFlashEventTask = new SendEventTask(this, "EV-TP", realTrackable, true);

                if (realTrackable.getStatus() == 0)
                {
                    sendFlashEventTask.setParams(
                            "ws/api/web/v1/w-s-events/new-event",
                            "abbreviation",
                            "EV-TP",
                            "fk_route_schedule",
                            OnTrackManager.getInstance().getSelectedRouteSchedule().getId(),
                            "code",
                            realTrackable.getId(),
                            "id_organization",
                            OnTrackManager.getInstance().getSelectedOrganization().getId(),
                            "id_device",
                            id_device,
                            "date_generated",
                            Convertions.parseDateFormat(utc)
                    );
                }
                else
                {
                    playSound(R.raw.scanner_error);
                    setBanner(realTrackable, true, 2);
                    // The banner must be filled first, because the spoken text is read back from
                    // its two text views.
                    speak(tvTrackableName.getText().toString() + ". " + tvMessage.getText().toString());
                }
            }
            else
            {
                SendEventTask sendFlashEventTask = new SendEventTask(this, "EV-TD", realTrackable, true);

                // Cases for other route types: not started with status 0 sets status 7 locally and
                // shows pickup, with no event. Started with status 0 sends "EV-TD". Started with
                // another status shows banner case 4. Not started with another status shows banner
                // case 5.
                if (!OnTrackManager.getInstance().getSelectedRouteSchedule().hasStarted() && realTrackable.getStatus() == 0)
                {
                    realTrackable.setStatus(7);
                    trackablePickedUp(realTrackable);
                }
                else if (OnTrackManager.getInstance().getSelectedRouteSchedule().hasStarted() && realTrackable.getStatus() == 0)
                {
                    sendFlashEventTask.setParams(
                            "ws/api/web/v1/w-s-events/new-event",
                            "abbreviation",
                            "EV-TD",
                            "fk_route_schedule",
                            OnTrackManager.getInstance().getSelectedRouteSchedule().getId(),
                            "code",
                            realTrackable.getId(),
                            "id_organization",
                            OnTrackManager.getInstance().getSelectedOrganization().getId(),
                            "id_device",
                            id_device,
                            "date_generated",
                            Convertions.parseDateFormat(utc)
                    );
                }
                else if (OnTrackManager.getInstance().getSelectedRouteSchedule().hasStarted() && realTrackable.getStatus() != 0)
                {
                    playSound(R.raw.scanner_error);
                    setBanner(realTrackable, true, 4);
                    speak(tvTrackableName.getText().toString() + ". " + tvMessage.getText().toString());
                }
                else if (!OnTrackManager.getInstance().getSelectedRouteSchedule().hasStarted() && realTrackable.getStatus() != 0)
                {
                    playSound(R.raw.scanner_error);
                    setBanner(realTrackable, true, 5);
                    speak(tvTrackableName.getText().toString() + ". " + tvMessage.getText().toString());
                }
            }
        }
        else
        {
            playSound(R.raw.scanner_error);
            // result false on a known trackable shows its name with the "not verified" text and
            // the ban icon.
            setBanner(trackable, false, -1);
            speak(tvTrackableName.getText().toString() + ". " + tvMessage.getText().toString());
        }
    }

    /**
     * Success path shared by the local pickup above: success sound, banner case 1, then speech.
     */
    public void trackablePickedUp(Trackable trackable)
    {
        playSound(R.raw.scanner_success);
        setBanner(trackable, true, 1);
        speak(tvTrackableName.getText().toString() + ". " + tvMessage.getText().toString());
    }

    public void trackableDelivered(Trackable trackable)
    {
        playSound(R.raw.scanner_success);
        setBanner(trackable, true, 3);
        speak(tvTrackableName.getText().toString() + ". " + tvMessage.getText().toString());
    }

    public void trackableCodeNotFound()
    {
        // Falls back to the raw scanned text as a code in the route schedule. A match goes through
        // trackableFound, which looks it up again by its id.
        Trackable trackable = OnTrackManager.getInstance().getSelectedRouteSchedule().getTrackableByCode(qr);

        if (trackable != null)
        {
            trackableFound(trackable);
        }
        else
        {
            playSound(R.raw.scanner_error);
            // A null trackable gives the generic not-found picture, title and message, with no
            // info icon.
            setBanner(null, false, -1);
            speak(tvTrackableName.getText().toString() + ". " + tvMessage.getText().toString());
        }
    }

    public void internalError()
    {

    }

    /**
     * With a trackable, result true shows risk plus the message for sub; result false shows "not
     * verified". sub is ignored when result is false or the trackable is null.
     */
    private void setBanner(Trackable trackable, boolean result, int sub)
    {
        if (trackable != null)
        {
            setTrackableInfo(trackable);
            ivInfo.setVisibility(View.VISIBLE);
            if (result)
            {
                setRiskInfo(trackable);
                setRouteScheduleInfo(sub);
            }
            else
            {
                ivRisk.setVisibility(View.GONE);
                tvMessage.setText(getString(R.string.scanner_activity_not_verified));
                ivInfo.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ban));
            }
        }
        else
        {
            civTrackableImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.not_found));
            ivRisk.setVisibility(View.GONE);
            tvTrackableName.setText(getString(R.string.scanner_activity_not_found_title));
            tvMessage.setText(getString(R.string.scanner_activity_not_found_message));
            ivInfo.setVisibility(View.GONE);
        }

        llInfo.setVisibility(View.VISIBLE);

        // Hide the banner again after five seconds
        if (bannerTimer != null)
        {
            bannerTimer.cancel();
        }
        bannerTimer = new Timer();
        bannerTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                // Timer tasks run off the UI thread, so the view change is posted back to it.
                runOnUiThread(() -> {
                    llInfo.setVisibility(View.GONE);
                });
            }
        }, 5000);
    }

    private void setTrackableInfo(Trackable trackable)
    {
        // With no image URL, a built-in default picture is shown instead of loading one.
        if (trackable.getImageURL().equals(""))
        {
            civTrackableImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.default_trackable));
        }
        else
        {
            ImageLoader.getInstance().displayImage(trackable.getImageURL(), civTrackableImage);
        }

        tvTrackableName.setText(trackable.getName());
    }

    private void setRiskInfo(Trackable trackable)
    {
        // No health data, or health not filled, hides the icon. Risk 0 shows low, 1 moderate, and
        // any other value high.
        if (trackable.getHealth() != null && trackable.getHealth().isFilled())
        {
            ivRisk.setVisibility(View.VISIBLE);
            if (trackable.getHealth().getRisk() == 0)
                ivRisk.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.low_risk));
            else if (trackable.getHealth().getRisk() == 1)
                ivRisk.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.moderate_risk));
            else
                ivRisk.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.high_risk));
        }
        else
        {
            ivRisk.setVisibility(View.GONE);
        }
    }

    /**
     * 1 picked up (icon p), 2 already picked up, 3 delivered (icon d), 4 already delivered. Any
     * other value, case 5 included, shows the already-picked-up text. Every case except 1 and 3
     * shows the ban icon.
     */
    private void setRouteScheduleInfo(int subCase)
    {
        if (subCase == 1)
        {
            tvMessage.setText(getString(R.string.scanner_activity_picked_up));
            ivInfo.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.p));
        }
        else if (subCase == 2)
        {
            tvMessage.setText(getString(R.string.scanner_activity_already_picked_up));
            ivInfo.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ban));
        }
        else if (subCase == 3)
        {
            tvMessage.setText(getString(R.string.scanner_activity_delivered));
            ivInfo.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.d));
        }
        else if (subCase == 4)
        {
            tvMessage.setText(getString(R.string.scanner_activity_already_delivered));
            ivInfo.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ban));
        }
        else
        {
            tvMessage.setText(getString(R.string.scanner_activity_already_picked_up));
            ivInfo.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ban));
        }
    }

    private void playSound(int id)
    {
        // Each sound gets its own player, released when it finishes, so overlapping sounds do not
        // share state.
        MediaPlayer mediaPlayer = MediaPlayer.create(this, id);
        mediaPlayer.setOnCompletionListener(mp -> mp.release());
        mediaPlayer.start();
    }

    private void waitAndResume()
    {
        // The Handler posts to the main looper of this activity, so the preview resumes on the UI
        // thread 2000 ms after a scan.
        Handler waitHandler = new Handler();
        waitHandler.postDelayed(() -> svScanner.resumeCameraPreview(this), 2000);
    }
}
