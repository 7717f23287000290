/*
 * Shows a pull-to-refresh list of per-machine quantity rows fetched with ApiClient.getQtys. It
 * also sums each product's quantities across all rows into the hosting QtysActivity's qtyTotals.
 * initiateLoad is the one reload path: it runs on creation, on a swipe, on a quantity push
 * broadcast and after a payment is accepted. A row click opens a dialog from Dialogs, and the
 * dialog's sum action calls incasoSumClicked to post a payment for that machine. The receiver is
 * registered in onResume and unregistered in onPause, so push broadcasts are acted on only while
 * the fragment is resumed.
 */
package com.pelrerel.vendingmonitor.vendingmonitor.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import com.pelrerel.vendingmonitor.vendingmonitor.QtysActivity;
import com.pelrerel.vendingmonitor.vendingmonitor.R;
import com.pelrerel.vendingmonitor.vendingmonitor.adapters.QtysArrayAdapter;
import com.pelrerel.vendingmonitor.vendingmonitor.communication.ApiClient;
import com.pelrerel.vendingmonitor.vendingmonitor.communication.CommandResponse;
import com.pelrerel.vendingmonitor.vendingmonitor.communication.QtysResponse;
import com.pelrerel.vendingmonitor.vendingmonitor.models.Product;
import com.pelrerel.vendingmonitor.vendingmonitor.models.QtyRow;
import com.pelrerel.vendingmonitor.vendingmonitor.ui.Dialogs;
import com.pelrerel.vendingmonitor.vendingmonitor.ui.SwipeRefreshListFragment;
import com.pelrerel.vendingmonitor.vendingmonitor.utils.Config;
import com.pelrerel.vendingmonitor.vendingmonitor.utils.MainFunctions;
import com.pelrerel.vendingmonitor.vendingmonitor.utils.NotificationUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SwipeRefreshListQtysFragment extends SwipeRefreshListFragment implements QtysArrayAdapter.RowClickAdapterCallback, Dialogs.IncasoSumInterface {

    private static final String LOG_TAG = SwipeRefreshListQtysFragment.class.getSimpleName();

    /**
     * Application context captured once in onCreate; the push receiver and both onFailure handlers
     * use it instead of getActivity().
     */
    private Context mContext;
    /**
     * One receiver instance serves both the chat and the quantity actions; it is built once in
     * onCreate and registered for each action in onResume.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getActivity().getApplicationContext();
        setHasOptionsMenu(true);
        // The adapter starts empty; rows arrive later through onRefreshComplete.
        ArrayList<QtyRow> rows = new ArrayList<>();

        QtysArrayAdapter adapter = new QtysArrayAdapter(mContext, android.R.id.list, rows);
        // Row clicks come back to rowClicked through this callback.
        adapter.setCallback(this);
        setListAdapter(adapter);

        // Listener for push notification:
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // checking the intent action
                if (intent.getAction().equals(Config.PUSH_NOTIFICATION_CHAT)) {
                    Map<String, String> data = MainFunctions.bundleToMap(intent.getExtras());
                    // send notification to the user
                    NotificationUtils.sendChatNotification(data, mContext);
                }
                // A quantity push triggers a full reload of both the rows and the totals.
                if (intent.getAction().equals(Config.PUSH_NOTIFICATION_QTY)) {
                    // download the new infos
                    initiateLoad();
                }

            }
        };

        // The first load is requested as soon as the fragment is created, without waiting for a
        // swipe.
        initiateLoad();
        // A retained instance keeps the adapter, its rows and the receiver across configuration
        // changes, so onCreate and this first load are not repeated on rotation.
        setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // register the push notification receivers
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter(Config.PUSH_NOTIFICATION_CHAT));
        // The same receiver is registered a second time with a filter for the quantity action; the
        // single unregisterReceiver call in onPause removes both registrations.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter(Config.PUSH_NOTIFICATION_QTY));

        // Asks the activity to rebuild its options menu on every resume; onCreate declared that
        // this fragment adds menu items.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onPause() {
        // Unregistering here pairs with the registration in onResume, so broadcasts sent while
        // paused are dropped and trigger no reload.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // A swipe reloads through the same path as pushes; both initiateLoad callbacks stop the
        // spinner.
        setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    initiateLoad();
                }
            });

        getListView().setFastScrollEnabled(true);
    }

    /**
     * Requests the quantity list asynchronously; the server reports the outcome as an error code
     * string in the body. "0" means success, "err_login" a lost session, and any other code is
     * passed to showError as the message. A non-2xx HTTP response only stops the spinner and shows
     * nothing.
     */
    public void initiateLoad(){
        ApiClient.getQtys(getActivity(),
                new Callback<QtysResponse>() {
                    @Override
                    public void onResponse(Call<QtysResponse> call, Response<QtysResponse> response) {
                        // The spinner is cleared before the body is examined, so it stops whatever
                        // the outcome.
                        setRefreshing(false);
                        if (response.isSuccessful()) {
                            switch (response.body().getError()) {
                                case "0":
                                    onRefreshComplete(response.body().getQtyRows());
                                    break;
                                case "err_login":
                                    MainFunctions.sessionExpired(getActivity());
                                    break;
                                default:
                                    MainFunctions.showError(response.body().getError(), getActivity());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<QtysResponse> call, Throwable t) {
                        t.printStackTrace();
                        setRefreshing(false);
                        // Every transport failure is reported as no internet, whatever the actual
                        // throwable.
                        MainFunctions.showError(R.string.error_no_internet, mContext);
                    }
                });
    }

    /**
     * Replaces the adapter rows with the result and rebuilds the totals, keyed by product ID. If
     * the fragment has no activity or the result is null, nothing changes, and the old rows and
     * totals stay on screen.
     */
    private void onRefreshComplete(List<QtyRow> result) {
        Log.i(LOG_TAG, "onRefreshComplete");
        // The host must be a QtysActivity; its qtyTotals receives the summed products.
        QtysActivity qtysActivity = (QtysActivity) getActivity();
        if (qtysActivity != null) {
            ArrayAdapter<QtyRow> adapter = (ArrayAdapter<QtyRow>) getListAdapter();
            if (result != null) {
                adapter.clear();

                // use a HashMap to calculate totals
                HashMap<Integer, Product> totals = new HashMap<>();

                for (QtyRow qty : result){
                    adapter.add(qty);
                    for(Product p : qty.getProducts()){
                        Product total = totals.get(p.getProductID());
                        if(total == null){
                            // Copying through the getters turns missing quantities into "0" and
                            // keeps the plain name without colour markup; the alert quantity and
                            // the unit come only from the first row that lists the product.
                            totals.put(p.getProductID(), new Product(p.getProductID(), p.getSoldQty(), p.getClearProductName(), p.getMaxQty(), p.getAlertQty(), p.getMeasureUnitName()));
                        }else{
                            // Sums are parsed as floats and stored back as strings, so any summed
                            // total reads like "15.0". A product seen only once keeps its original
                            // string.
                            total.setMaxQty( String.valueOf(Float.parseFloat(total.getMaxQty()) + Float.parseFloat(p.getMaxQty())) );
                            total.setSoldQty( String.valueOf(Float.parseFloat(total.getSoldQty()) + Float.parseFloat(p.getSoldQty())) );
                        }
                    }
                }

                // A non-empty result also scrolls back to the top; an empty one invalidates the
                // adapter instead.
                if (result.size() > 0) {
                    // inform the ArrayAdapter that the data has changed
                    adapter.notifyDataSetChanged();
                    getListView().setSelection(0); // scroll to top
                } else {
                    adapter.notifyDataSetInvalidated();
                }

                // fill in the totals
                qtysActivity.qtyTotals.clearTotalsProduct();
                // HashMap iteration order is unspecified, so the total products are added in no
                // particular order.
                for (Map.Entry<Integer, Product> entry : totals.entrySet()) {
                    qtysActivity.qtyTotals.addTotalsProduct(entry.getValue());
                }
            }
        }
    }

    /**
     * Passes this fragment as the incaso-sum listener, so the dialog's sum action comes back to
     * incasoSumClicked.
     */
    @Override
    public void rowClicked(QtyRow qtyRow) {
        Dialogs.showQtysDialog(getActivity(), qtyRow, this);
    }

    /**
     * Sends the typed amount as a payment for the given machine. Only code "0" reloads the list
     * and dismisses the dialog. "bad_value" puts an error on the input field, and every other
     * outcome, including a network failure, leaves the dialog open for another try.
     */
    @Override
    public void incasoSumClicked(String machineID, final EditText incasoSumText, final AlertDialog alert){
        // The amount is sent as typed; the server judges it and answers "bad_value" when it
        // rejects it.
        ApiClient.addPayment(incasoSumText.getText().toString(), machineID, getContext(),
                new Callback<CommandResponse>() {
                    @Override
                    public void onResponse(Call<CommandResponse> call, Response<CommandResponse> response) {
                        if (response.isSuccessful()) {
                            Log.d("addPayment", "Response: " +response.body().getError());
                            switch (response.body().getError()) {
                                case "0":
                                    initiateLoad();
                                    alert.dismiss();
                                    break;
                                case "bad_value":
                                    incasoSumText.setError(getString(R.string.bad_value));
                                    break;
                                case "err_login":
                                    MainFunctions.sessionExpired(getActivity());
                                    break;
                                default:
                                    MainFunctions.showError(response.body().getError(), getContext());
                            }

                        }
                    }

                    @Override
                    public void onFailure(Call<CommandResponse> call, Throwable t) {
                        Log.e("addPayment", t.toString());
                        t.printStackTrace();
                        MainFunctions.showError(R.string.error_no_internet, mContext);
                    }
                });
    }

}
