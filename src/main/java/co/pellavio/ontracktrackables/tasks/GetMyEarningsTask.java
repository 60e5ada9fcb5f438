/*
 * Fetches earnings per vehicle and hands them to the hosting MyEarningsActivity. A progress dialog
 * opens in onPreExecute, the GET runs on a worker thread, and the dialog closes at the start of
 * onPostExecute. On 200 each element of the vehicle_plates array becomes a VehicleEarnings, in
 * array order, and the list is passed to refresh. A 422 response shows the server's error, a 401
 * response ends the session, and a parse failure shows a generic JSON error dialog.
 */
package co.pellavio.ontracktrackables.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.activities.MyEarningsActivity;
import co.pellavio.ontracktrackables.entities.VehicleEarnings;
import co.pellavio.ontracktrackables.fragments.LoadingDialogFragment;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.managers.WebServicesManager;
import co.pellavio.ontracktrackables.util.Dialogs;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMyEarningsTask extends AsyncTask<String, Void, Pair<Integer, String> > {
    private Context context;
    /**
     * Set in onPreExecute and dismissed in onPostExecute, both on the UI thread.
     */
    private LoadingDialogFragment progressDialog;

    public GetMyEarningsTask(Context context) {
        this.context = context;
    }

    protected void onPreExecute() {
        progressDialog = Dialogs.getInstance().showProgressDialog(this.context);
    }

    @Override
    protected Pair<Integer, String> doInBackground(String... uri) {
        Pair<Integer, String> result = WebServicesManager.executeTask(this.context, true, "GET", uri);
        return result;
    }

    @Override
    protected void onPostExecute(Pair<Integer, String> result) {
        Dialogs.dismissDialog(this.context, this.progressDialog);
        if(result != null) {
            try {
                int code = result.first;
                // Parsing comes before the status check, so a non-JSON body on any code lands in
                // the catch block.
                JSONObject jObject = new JSONObject(result.second);
                if (code == HttpURLConnection.HTTP_OK) {
                    // Writes the whole response to standard output.
                    System.out.println("YAY "+jObject.toString());
                    JSONArray jsonArray = jObject.getJSONArray( "vehicle_plates" );
                    ArrayList<VehicleEarnings> earnings = new ArrayList<>();
                    // An empty array gives an empty list, which is still passed to refresh;
                    // [{"plate":"X","total":12.5}] gives one entry with total 12.5.
                    for(int i = 0; i < jsonArray.length(); i++){
                        JSONObject eachObject = jsonArray.getJSONObject(i);
                        String plate = eachObject.getString("plate");
                        // getDouble throws if total is missing or not numeric, which abandons the
                        // whole list and shows the error dialog instead.
                        double total = eachObject.getDouble("total");
                        earnings.add(new VehicleEarnings(plate, total));
                    }

                    ((MyEarningsActivity)this.context).refresh(earnings);
                }
                else if(code == 422) {
                    // Any other code, for example 500, falls through all branches and shows
                    // nothing beyond closing the progress dialog.
                    Dialogs.getInstance().showHTTPError(this.context, jObject);
                }
                else if(code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    OnTrackManager.getInstance().invalidSession(this.context);
                }
            }catch (JSONException ex) {
                ex.printStackTrace();
                Dialogs.getInstance().showAcceptDialog(context, context.getString(R.string.ws_json_error_title), context.getString(R.string.ws_json_error_message), context.getString(R.string.accept), false);
            }

        }
    }
}
