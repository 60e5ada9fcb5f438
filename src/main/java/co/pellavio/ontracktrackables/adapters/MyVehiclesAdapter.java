/*
 * Lists vehicles as rows with an image, the id shown as the plate, alias, manufacturer, model,
 * type, capacity, tracking device IMEI and a status button. getView reuses rows through a
 * ViewHolder kept in each row's tag, and it colors the status button from the device's status
 * code. The adapter is the button's click listener. A click stores the vehicle in OnTrackManager
 * and, when the vehicle has a tracking device, starts a GetLastStatusTask that asks for the latest
 * point.
 */
package co.pellavio.ontracktrackables.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.entities.Vehicle;
import co.pellavio.ontracktrackables.managers.JSONManager;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.tasks.GetLastStatusTask;
import co.pellavio.ontracktrackables.util.Dialogs;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import org.json.JSONException;

public class MyVehiclesAdapter extends BaseAdapter implements View.OnClickListener
{
    private Context context;

    private LayoutInflater inflater;

    /**
     * Kept by reference; the positions stored in the status buttons' tags index into it.
     */
    private ArrayList<Vehicle> vehicles;

    public MyVehiclesAdapter(Context context, ArrayList<Vehicle> vehicles)
    {
        this.context = context;
        this.vehicles = vehicles;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount()
    {
        return vehicles.size();
    }

    @Override
    public Object getItem(int position)
    {
        return vehicles.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The position doubles as the id, so ids change when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // The holder caches the nine row views, so recycled rows are rebound without findViewById.
        ViewHolder holder;
        // INFLAR VISTA //
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.my_vehicle_row, parent, false);

            // INST. VH //
            holder = new ViewHolder();

            // INST. ELEMENTOS DE INTERFAZ //
            holder.civVehicleImage = (CircleImageView) convertView.findViewById(R.id.civ_vehicle_image);
            holder.tvVehiclePlate = (TextView) convertView.findViewById(R.id.tv_vehicle_plate);
            holder.tvVehicleAlias = (TextView) convertView.findViewById(R.id.tv_vehicle_alias);
            holder.tvVehicleManufacturer = (TextView) convertView.findViewById(R.id.tv_vehicle_manufacturer);
            holder.tvVehicleModel = (TextView) convertView.findViewById(R.id.tv_vehicle_model);
            holder.tvVehicleType = (TextView) convertView.findViewById(R.id.tv_vehicle_type);
            holder.tvVehicleCapacity = (TextView) convertView.findViewById(R.id.tv_vehicle_capacity);
            holder.tvVehicleTrackingDeviceImei = (TextView) convertView.findViewById(R.id.tv_vehicle_tracking_device_imei);
            holder.tvCheckStatus = (TextView) convertView.findViewById(R.id.tv_check_status);

            // Stored so a recycled row can get its holder back in the else branch.
            convertView.setTag(holder);
        }
        else
        {
            // RECUPERAR VIEW HOLDER //
            holder = (ViewHolder) convertView.getTag();
        }

        // CARGAR DATOS //
        Vehicle vehicle = vehicles.get(position);

        // An empty URL falls back to the bundled default drawable, which also replaces any image
        // left by a recycled row. Any other URL goes to Universal Image Loader, which loads it
        // into the view without blocking.
        if (vehicle.getImageURL().equals(""))
        {
            holder.civVehicleImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.default_vehicle));
        }
        else
        {
            ImageLoader.getInstance().displayImage(vehicle.getImageURL(), holder.civVehicleImage);
        }

        // The vehicle id is what the plate field shows.
        holder.tvVehiclePlate.setText(vehicle.getId());
        holder.tvVehicleAlias.setText(vehicle.getAlias());
        holder.tvVehicleManufacturer.setText(vehicle.getManufacturer());
        holder.tvVehicleModel.setText(vehicle.getModel());
        holder.tvVehicleType.setText(String.valueOf(vehicle.getStringType(context)));
        // String.valueOf is needed because setText with a plain int would treat it as a string
        // resource id.
        holder.tvVehicleCapacity.setText(String.valueOf(vehicle.getCapacity()));

        // Without a device, the IMEI field shows a placeholder text, and further down the status
        // button is hidden.
        if (vehicle.getTrackingDevice() != null)
        {
            holder.tvVehicleTrackingDeviceImei.setText(vehicle.getTrackingDevice().getDisplayImei());
        }
        else
        {
            holder.tvVehicleTrackingDeviceImei.setText(context.getString(R.string.vehicle_without_device));
        }

        // Tag and listener are set even when the button is then hidden. A GONE view takes no
        // clicks, so clicks only come from vehicles that have a device.
        holder.tvCheckStatus.setTag(position);
        holder.tvCheckStatus.setOnClickListener(this);

        if (vehicle.getTrackingDevice() != null)
        {
            holder.tvCheckStatus.setVisibility(View.VISIBLE);

            // Status 1 shows GPS OK on green and status 2 shows GPS not working on red. Any other
            // value, such as 0, shows a gray prompt to check the status.
            if (vehicle.getTrackingDevice().getStatus() == 1)
            {
                holder.tvCheckStatus.setText(context.getString(R.string.tracking_device_gps_ok));
                holder.tvCheckStatus.setBackgroundColor(ContextCompat.getColor(context, R.color.green_button));
            }
            else if (vehicle.getTrackingDevice().getStatus() == 2)
            {
                holder.tvCheckStatus.setText(context.getString(R.string.tracking_device_gps_not_working));
                holder.tvCheckStatus.setBackgroundColor(ContextCompat.getColor(context, R.color.red_button));
            }
            else
            {
                holder.tvCheckStatus.setText(context.getString(R.string.tracking_device_check_status));
                holder.tvCheckStatus.setBackgroundColor(ContextCompat.getColor(context, R.color.gray_light_text));
            }
        }
        else
        {
            // GONE also frees the space the button would take in the row.
            holder.tvCheckStatus.setVisibility(View.GONE);
        }

        return convertView;
    }

    private class ViewHolder
    {
        public CircleImageView civVehicleImage;
        public TextView tvVehiclePlate;
        public TextView tvVehicleAlias;
        public TextView tvVehicleManufacturer;
        public TextView tvVehicleModel;
        public TextView tvVehicleType;
        public TextView tvVehicleCapacity;
        public TextView tvVehicleTrackingDeviceImei;
        public TextView tvCheckStatus;
    }

    @Override
    public void onClick(View v)
    {
        // The tag holds the row position set in getView, turned back into an int here.
        String tag = v.getTag().toString();
        Vehicle vehicle = vehicles.get(Integer.parseInt(tag));
        // Must come first, because the check below reads the vehicle back from the manager rather
        // than from the local variable.
        OnTrackManager.getInstance().setSelectedProfileVehicle(vehicle);

        /** Si el vehículo posee un dipositivo de rastreo pedir los datos del último snapshot para saber si el dispositivo está funcionando **/
        if (OnTrackManager.getInstance().getSelectedProfileVehicle().getTrackingDevice() != null)
        {
            try
            {
                // The device id comes from JSONManager with no argument, not from the vehicle
                // directly. It is sent as "devices" with "quantity" 1 to the last-points path on
                // the thread pool executor.
                GetLastStatusTask task = new GetLastStatusTask(context);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "ws/api/web/v1/w-s-location/last-points", "devices", JSONManager.getTrackingDeviceDisplayId(), "quantity", String.valueOf(1));
            }
            catch (JSONException e)
            {
                // A JSONException while building the request shows an accept dialog with the JSON
                // error title and message, and no task is started.
                Dialogs.getInstance().showAcceptDialog(context, context.getString(R.string.ws_json_error_title), context.getString(R.string.ws_json_error_message), context.getString(R.string.accept), false);
            }
        }
    }
}
