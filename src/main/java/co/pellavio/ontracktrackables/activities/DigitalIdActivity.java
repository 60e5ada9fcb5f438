/*
 * Shows the signed-in user's picture and name next to a QR image and text of a code fetched for
 * the selected organization. onCreate fills the profile views and keeps the QR and code views in
 * fields, then getQrCode starts GetDigitalIdTask. setInformation is public and draws whatever code
 * it is given, so it relies on loadActivity having already set those two fields.
 */
package co.pellavio.ontracktrackables.activities;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.entities.User;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.tasks.GetDigitalIdTask;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

public class DigitalIdActivity extends BaseActivity {

    private ImageView ivQR;
    private TextView tvCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_digital_id);
        loadActionBar();
        loadActivity();
        getQrCode();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void loadActionBar() {
        ColorDrawable colorDrawable = new ColorDrawable();
        colorDrawable.setColor(ContextCompat.getColor(this, OnTrackManager.getInstance().getActionBarColor()));
        getSupportActionBar().setBackgroundDrawable(colorDrawable);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void loadActivity() {
        // This expects a selected organization that has a user.
        User user = OnTrackManager.getInstance().getSelectedOrganization().getUser();
        CircleImageView circleImageView = findViewById(R.id.civ_user_image);
        // An empty image URL shows the bundled default picture; any other URL is handed to
        // ImageLoader, which fills the view asynchronously.
        if (user.getImageURL().equals("")) {
            circleImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.default_user));
        } else {
            ImageLoader.getInstance().displayImage(user.getImageURL(), circleImageView);
        }
        TextView tvUserFirstName = findViewById(R.id.tv_user_first_name);
        tvUserFirstName.setText(user.getFirstName());
        TextView tvUserLastName = findViewById(R.id.tv_user_last_name);
        tvUserLastName.setText(user.getLastName());

        ivQR = findViewById(R.id.iv_qr);
        tvCode = findViewById(R.id.tv_code);
    }

    @SuppressWarnings("unchecked")
    public void getQrCode() {
        // The request sends the endpoint followed by one key/value pair, the selected
        // organization's id, and runs on the thread pool executor.
        GetDigitalIdTask getQRInformationTask = new GetDigitalIdTask(this);
        getQRInformationTask.executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR,
                "ws/api/web/v1/scanner/code",
                "id_organization", OnTrackManager.getInstance().getSelectedOrganization().getId()
        );
    }

    public void setInformation(final String code) {
        QRCodeWriter writer = new QRCodeWriter();
        try {
            // zxing is asked for a 512 by 512 matrix; the loops then use the width and height read
            // back from the matrix instead of assuming those sizes.
            BitMatrix bitMatrix = writer.encode(code, BarcodeFormat.QR_CODE, 512, 512);
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            // RGB_565 has no alpha channel, which is enough for a black and white image.
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            // Each module becomes one pixel, black when set and white otherwise; at 512 by 512
            // that is 262,144 setPixel calls on the calling thread.
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            ivQR.setImageBitmap(bmp);
            tvCode.setText(code);
        } catch (WriterException e) {
            e.printStackTrace();
        }

    }
}
