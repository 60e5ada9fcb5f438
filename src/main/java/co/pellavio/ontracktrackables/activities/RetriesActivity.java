/*
 * Shows the pending retries in a list and can send them as one JSON message through WhatsApp. The
 * list uses a RetriesAdapter that gets no data in its constructor. While the screen is visible, a
 * timer asks it to redraw every five seconds. The timer is created in onResume and cancelled in
 * onPause, so those two methods must stay paired. Tapping the WhatsApp row gathers the last and
 * the pending route trackable statuses from LastRouteTrackableStatusManager. If WhatsApp is not
 * installed, a dialog offers its store page instead.
 */
package co.pellavio.ontracktrackables.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.adapters.RetriesAdapter;
import co.pellavio.ontracktrackables.entities.LastRouteTrackableStatus;
import co.pellavio.ontracktrackables.managers.LastRouteTrackableStatusManager;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.util.Dialogs;

import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class RetriesActivity extends BaseActivity
{
    private ListView lvRetries;
    /**
     * A new Timer is made on every onResume because a cancelled Timer cannot schedule tasks again.
     */
    private Timer timer;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retries);
        loadActionBar();
        loadActivity();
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
        lvRetries = (ListView) findViewById(R.id.lv_retries);
        RetriesAdapter retriesAdapter = new RetriesAdapter();
        // The adapter is attached once here; the periodic refresh finds it again through
        // lvRetries.getAdapter().
        lvRetries.setAdapter(retriesAdapter);
        RelativeLayout rlWhatsApp = (RelativeLayout) findViewById(R.id.rl_whatsapp);
        rlWhatsApp.setOnClickListener(view ->
        {
            try
            {
                // Message shape: {"user": login, "intentos_pendientes": [{"ruta", "pasajero",
                // "parametros", "error", "intentos"}, ...]}. The last statuses come first, then
                // the pending ones. Both use the same keys, so the receiver cannot tell the two
                // groups apart.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("user", OnTrackManager.getInstance().getSharedPreference("USER_LOGIN"));
                JSONArray jsonIntentosPendientes = new JSONArray();

                for (LastRouteTrackableStatus lastRouteTrackableStatus : LastRouteTrackableStatusManager.getInstance().getLastRouteTrackableStatuses())
                {
                    JSONObject objectJson = new JSONObject();
                    objectJson.put("ruta", lastRouteTrackableStatus.getRouteName());
                    objectJson.put("pasajero", lastRouteTrackableStatus.getTrackableName());
                    objectJson.put("parametros", lastRouteTrackableStatus.getPrettyParams());
                    objectJson.put("error", lastRouteTrackableStatus.getErrorCode());
                    objectJson.put("intentos", lastRouteTrackableStatus.getCount());
                    jsonIntentosPendientes.put(objectJson);
                }

                for (LastRouteTrackableStatus lastRouteTrackableStatus : LastRouteTrackableStatusManager.getInstance().getPendingRouteTrackableStatuses())
                {
                    JSONObject objectJson = new JSONObject();
                    objectJson.put("ruta", lastRouteTrackableStatus.getRouteName());
                    objectJson.put("pasajero", lastRouteTrackableStatus.getTrackableName());
                    objectJson.put("parametros", lastRouteTrackableStatus.getPrettyParams());
                    objectJson.put("error", lastRouteTrackableStatus.getErrorCode());
                    objectJson.put("intentos", lastRouteTrackableStatus.getCount());
                    jsonIntentosPendientes.put(objectJson);
                }

                // With no statuses at all, the array is still sent, empty, next to the user.
                jsonObject.put("intentos_pendientes", jsonIntentosPendientes);
                // The JSON is built before the install check, so a JSON failure lands in the
                // generic catch, not in the install dialog.
                PackageManager packageManager = getPackageManager();
                // Throws NameNotFoundException when WhatsApp is not installed
                packageManager.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
                // URL-encoding keeps the JSON whole as one query value; for example '{' becomes
                // "%7B" and a space becomes "+".
                String url = "https://api.whatsapp.com/send?phone=15550100000&text=" + URLEncoder.encode(jsonObject.toString(), "UTF-8");
                Intent i = new Intent(Intent.ACTION_VIEW);
                // Pinning the package makes the link open in the WhatsApp app, not in any browser
                // that can handle it.
                i.setPackage("com.whatsapp");
                i.setData(Uri.parse(url));
                startActivity(i);
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // The listener goes on the shared Dialogs instance before the dialog is shown. It
                // ignores buttonPressed, so any button press opens the store page.
                Dialogs.getInstance().setListener(new Dialogs.DialogActionButtonListener()
                {
                    @Override
                    public void onDialogButtonClick(int buttonPressed)
                    {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.whatsapp"));
                        startActivity(intent);
                    }
                });
                Dialogs.getInstance().showAcceptDialogWithEvent(this, getString(R.string.main_activity_whatsapp_title), getString(R.string.main_activity_whatsapp_message), getString(R.string.install), true);
            }
            catch (Exception e)
            {
                // Any other failure, such as a JSON, encoding or activity-start error, is only
                // logged, and the tap has no visible effect.
                Log.e("RetriesActivity", "Could not send retries through WhatsApp", e);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                // The up arrow enabled in loadActionBar closes this screen.
                finish();
                return true;
            }
            default:
            {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        timer = new Timer();
        // First redraw after 5000 ms, then every 5000 ms. The task runs on the timer's thread, so
        // the adapter call is posted to the UI thread.
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                runOnUiThread(() ->
                {
                    RetriesAdapter adapter = (RetriesAdapter) lvRetries.getAdapter();
                    adapter.notifyDataSetChanged();
                });
            }
        }, 5000, 5000);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Stops the refresh while the screen is not visible.
        timer.cancel();
    }
}
