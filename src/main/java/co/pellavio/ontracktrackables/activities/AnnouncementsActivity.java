/*
 * Shows the selected organization's user announcements in a list. onCreate colors the action bar,
 * finds the list view and then starts a GetAnnouncementsTask on the thread pool.
 * refreshAnnouncements reads the announcements from the OnTrackManager singleton, recounts the
 * unread ones and rebinds the list, so it needs lvAnnouncements to be set first.
 */
package co.pellavio.ontracktrackables.activities;

import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.adapters.AnnouncementsAdapter;
import co.pellavio.ontracktrackables.entities.Announcement;
import co.pellavio.ontracktrackables.entities.Incident;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.tasks.GetAnnouncementsTask;

public class AnnouncementsActivity extends BaseActivity {

    //region variables
    private ListView lvAnnouncements;
    //endregion

    //region activity methods
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_announcements);
        loadActionBar();
        loadActivity();
        loadAnnouncements();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in loadActionBar acts as the back button.
        if(item.getItemId() == android.R.id.home){
            onBackPressed();
            return true;
        }else
            return super.onOptionsItemSelected(item);
    }
    //endregion

    //region load
    private void loadActionBar(){
        ColorDrawable colorDrawable = new ColorDrawable();
        // getActionBarColor yields a color resource id, which is resolved to a color value here.
        colorDrawable.setColor(ContextCompat.getColor(this, OnTrackManager.getInstance().getActionBarColor()));
        getSupportActionBar().setBackgroundDrawable(colorDrawable);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void loadActivity(){
        lvAnnouncements = (ListView)findViewById(R.id.lv_announcements);
    }

    private void loadAnnouncements(){
        GetAnnouncementsTask getAnnouncementsTask = new GetAnnouncementsTask(this);
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of waiting
        // behind them on the serial default executor.
        getAnnouncementsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "ws/api/web/v1/w-s-announcement/get-announcements-for-driver");
    }
    //endregion

    //region refresh methods
    public void refreshAnnouncements(){
        int unreadAnnouncements = 0;
        // Each Incident is cast to Announcement, so any other subtype in this list would throw
        // ClassCastException; with five announcements, two of them unread, the stored count is 2.
        for(Incident incident: OnTrackManager.getInstance().getSelectedOrganization().getUser().getAnnouncements()){
            if(!((Announcement) incident).isRead())
                unreadAnnouncements++;
        }
        OnTrackManager.getInstance().getSelectedOrganization().getUser().setUnreadAnnouncements(unreadAnnouncements);
        // A new adapter is built on every call, so the list shows the current contents.
        lvAnnouncements.setAdapter(new AnnouncementsAdapter(this, OnTrackManager.getInstance().getSelectedOrganization().getUser().getAnnouncements()));
    }
    //endregion
}
