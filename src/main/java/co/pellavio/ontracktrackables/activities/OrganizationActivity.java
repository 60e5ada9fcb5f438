/*
 * Fills a static screen with the selected organization's details, read once from OnTrackManager
 * when the screen is created. The picture is either the bundled default or is loaded by
 * ImageLoader from its URL. Each text field except name and type goes through orNotAssigned, so
 * blank fields show a placeholder.
 */
package co.pellavio.ontracktrackables.activities;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.entities.Organization;
import co.pellavio.ontracktrackables.managers.OnTrackManager;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Shows the information of the selected organization: picture, name, type, description and
 * contact data.
 */
public class OrganizationActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_organization);
        // loadActionBar and loadActivity do not depend on each other; both only need the layout
        // set above.
        loadActionBar();
        loadActivity();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in loadActionBar closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    private void loadActionBar() {
        ColorDrawable colorDrawable = new ColorDrawable();
        // getActionBarColor returns a color resource id, which is resolved to a color here.
        colorDrawable.setColor(ContextCompat.getColor(this, OnTrackManager.getInstance().getActionBarColor()));
        getSupportActionBar().setBackgroundDrawable(colorDrawable);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void loadActivity() {
        // The organization is read once; later changes to the selection do not show until the
        // screen is reopened.
        Organization organization = OnTrackManager.getInstance().getSelectedOrganization();

        // displayImage loads the picture in the background and sets it on this view when it
        // arrives.
        CircleImageView civOrganizationImage = findViewById(R.id.civ_organization_image);
        // An empty image URL gets the bundled default picture, as in the organizations list.
        if (organization.getImageURL().equals(""))
            civOrganizationImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.default_organization));
        else
            ImageLoader.getInstance().displayImage(organization.getImageURL(), civOrganizationImage);

        ((TextView) findViewById(R.id.tv_organization_name)).setText(organization.getName());
        // getStringType is null for an unknown type, which shows an empty line.
        ((TextView) findViewById(R.id.tv_organization_type)).setText(organization.getStringType(this));
        ((TextView) findViewById(R.id.tv_organization_description)).setText(orNotAssigned(organization.getDescription()));
        ((TextView) findViewById(R.id.tv_organization_address)).setText(orNotAssigned(organization.getAddress()));
        ((TextView) findViewById(R.id.tv_organization_city)).setText(orNotAssigned(organization.getCity()));
        ((TextView) findViewById(R.id.tv_organization_country)).setText(orNotAssigned(organization.getCountry()));
        ((TextView) findViewById(R.id.tv_organization_mobile_phone)).setText(orNotAssigned(organization.getMobilePhone()));
        ((TextView) findViewById(R.id.tv_organization_local_phone)).setText(orNotAssigned(organization.getLocalPhone()));
        ((TextView) findViewById(R.id.tv_organization_email)).setText(orNotAssigned(organization.geteMail()));
    }

    /**
     * Empty fields show the "not assigned" text instead of a blank line, as in the profile.
     */
    private String orNotAssigned(String value) {
        // value must be non-null, since isEmpty is called on it directly. Only the empty string
        // counts as blank, so a value made of spaces is shown as it is.
        return value.isEmpty() ? getString(R.string.not_assigned) : value;
    }
}
