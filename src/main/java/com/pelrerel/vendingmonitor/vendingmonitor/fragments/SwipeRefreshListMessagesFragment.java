/*
 * Shows vending-machine messages in a swipe-to-refresh list that can be filtered by error type,
 * machine, status and a from/to date range, and lets the user accept or refresh a single message
 * from a row dialog. The filter state lives in fields. onCreate seeds them from saved state, or
 * from today minus the messages_days_ago preference, onSaveInstanceState writes them back, and
 * onViewCreated pushes them into the two date buttons and three spinners. Filter changes, swipes,
 * resets, presets and successful commands all funnel into initiateLoad, which turns the current
 * fields into a getMessages request and hands the result to onRefreshComplete to replace the list
 * contents. The first-selection flags keep spinner callbacks that the code itself causes from
 * starting extra loads, and the options menu item toggles a collapsible filter bar.
 */
package com.pelrerel.vendingmonitor.vendingmonitor.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatSpinner;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;

import com.pelrerel.vendingmonitor.vendingmonitor.MainActivity;
import com.pelrerel.vendingmonitor.vendingmonitor.R;
import com.pelrerel.vendingmonitor.vendingmonitor.adapters.MessagesArrayAdapter;
import com.pelrerel.vendingmonitor.vendingmonitor.communication.ApiClient;
import com.pelrerel.vendingmonitor.vendingmonitor.communication.CommandResponse;
import com.pelrerel.vendingmonitor.vendingmonitor.communication.ErrorTypesResponse;
import com.pelrerel.vendingmonitor.vendingmonitor.communication.MachinesResponse;
import com.pelrerel.vendingmonitor.vendingmonitor.communication.MessagesResponse;
import com.pelrerel.vendingmonitor.vendingmonitor.models.ErrorType;
import com.pelrerel.vendingmonitor.vendingmonitor.models.Machine;
import com.pelrerel.vendingmonitor.vendingmonitor.models.Message;
import com.pelrerel.vendingmonitor.vendingmonitor.ui.Dialogs;
import com.pelrerel.vendingmonitor.vendingmonitor.ui.SwipeRefreshListFragment;
import com.pelrerel.vendingmonitor.vendingmonitor.utils.Config;
import com.pelrerel.vendingmonitor.vendingmonitor.utils.MainFunctions;
import com.pelrerel.vendingmonitor.vendingmonitor.utils.MyPreferenceManager;
import com.pelrerel.vendingmonitor.vendingmonitor.utils.NotificationUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the row-click callback so that a tapped row opens the accept/refresh dialog, and the
 * dialog interface so that the user's choice is reported back to this fragment.
 */
public class SwipeRefreshListMessagesFragment extends SwipeRefreshListFragment implements MessagesArrayAdapter.RowClickAdapterCallback, Dialogs.AcceptRefreshInterface {

    private static final String LOG_TAG = SwipeRefreshListMessagesFragment.class.getSimpleName();

    /**
     * Application context, taken once in onCreate; it backs the adapters and the error messages
     * shown from network failure callbacks.
     */
    private Context mContext;

    private AppCompatSpinner filter_errors;
    private AppCompatSpinner filter_machines;
    private AppCompatSpinner filter_status;
    ArrayAdapter<String> filter_status_adapter;
    ArrayAdapter<ErrorType> filter_errors_adapter;
    private ArrayAdapter<Machine> filter_machines_adapter;
    /**
     * True means the next onItemSelected of that spinner is expected to come from code (adapter
     * binding or setSelection) and must only be consumed, not start a load; each listener clears
     * its own flag on that call.
     */
    private boolean filter_errors_first_sel = true, filter_machines_first_sel = true, filter_status_first_sel = true;

    /**
     * These are adapter positions, not ids. Error position 1 is the "all errors" entry with id 0,
     * because position 0 holds an id -1 entry. Machine position 0 is "all machines" with id 0. The
     * status position is sent to the server as it is.
     */
    private int filter_errors_selected = 1, filter_machines_selected = 0, filter_status_selected = 0;
    private Button from_date, to_date;
    /**
     * Date parts are kept in Calendar form: the month is zero-based, so every display and request
     * adds 1 to it.
     */
    private int from_year, from_month, from_day;
    private int to_year, to_month, to_day;

    private BroadcastReceiver mRegistrationBroadcastReceiver;
    /**
     * Whether the filter bar is expanded; it survives recreation through the saved bundle and is
     * read by onPrepareOptionsMenu to redraw the bar and its icon.
     */
    private boolean filter_messages_bar_visible;
    /**
     * Height measured in showFilters and used as the expand target.
     */
    private int filtersHeight;

    /**
     * Menu built in onCreateOptionsMenu; it stays null until then, and while it is null
     * showFilters and hideFilters return without doing anything.
     */
    private Menu menu;




    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read back in onCreate, or restored filters silently fall
        // back to 0.
        outState.putBoolean("filter_messages_bar_visible", filter_messages_bar_visible);
        outState.putInt("filter_machines_selected", filter_machines_selected);
        outState.putInt("filter_errors_selected", filter_errors_selected);
        outState.putInt("filter_status_selected", filter_status_selected);

        outState.putInt("from_day", from_day);
        outState.putInt("from_month", from_month);
        outState.putInt("from_year", from_year);

        outState.putInt("to_day", to_day);
        outState.putInt("to_month", to_month);
        outState.putInt("to_year", to_year);



        super.onSaveInstanceState(outState);
    }

    @Override
    public void rowClicked(Message message) {

        // The dialog receives this fragment as its AcceptRefreshInterface, so the user's decision
        // about the message comes back here.
        Dialogs.showAcceptRefreshDialog(getActivity(), message, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restoring from a bundle brings back the filter selection and date range the user had
        // when the state was saved.
        if (savedInstanceState != null) {
            filter_messages_bar_visible = savedInstanceState.getBoolean("filter_messages_bar_visible");
            filter_machines_selected = savedInstanceState.getInt("filter_machines_selected");
            filter_errors_selected = savedInstanceState.getInt("filter_errors_selected");
            filter_status_selected = savedInstanceState.getInt("filter_status_selected");

            from_day = savedInstanceState.getInt("from_day");
            from_month = savedInstanceState.getInt("from_month");
            from_year = savedInstanceState.getInt("from_year");

            to_day = savedInstanceState.getInt("to_day");
            to_month = savedInstanceState.getInt("to_month");
            to_year = savedInstanceState.getInt("to_year");


        } else {

            // Fresh defaults: "to" is today and "from" is today minus messages_days_ago. For
            // example, with the preference at "3" and today's day field at 10, from_day becomes 7;
            // Calendar.add rolls the month and year back as needed, so day 2 minus 3 lands in the
            // previous month.
            filter_messages_bar_visible = false;
            final Calendar calendar = Calendar.getInstance();
            to_year = calendar.get(Calendar.YEAR);
            to_month = calendar.get(Calendar.MONTH);
            to_day = calendar.get(Calendar.DAY_OF_MONTH);

            String days_ago = MyPreferenceManager.getPrefManager(getActivity()).getString("messages_days_ago", "3");
            // An empty stored value falls back to 3; parseInt then needs the preference to hold a
            // whole number.
            if (days_ago.length() <= 0) {
                days_ago = "3";
            }
            int daysAgo = Integer.parseInt(days_ago);
            calendar.add(Calendar.DAY_OF_MONTH, -daysAgo);
            from_year = calendar.get(Calendar.YEAR);
            from_month = calendar.get(Calendar.MONTH);
            from_day = calendar.get(Calendar.DAY_OF_MONTH);
        }

        // All flags are set so that the first callback each spinner fires after it is bound is
        // swallowed instead of reloading.
        filter_errors_first_sel = true;
        filter_machines_first_sel = true;
        filter_status_first_sel = true;
        mContext = getActivity().getApplicationContext();
        setHasOptionsMenu(true);

        // Handles local broadcasts for chat and error pushes; it is registered only between
        // onResume and onPause.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A chat push becomes a system notification built from the intent extras, after
                // they are converted to a map.
                if (intent.getAction().equals(Config.PUSH_NOTIFICATION_CHAT)) {
                    NotificationUtils.sendChatNotification(MainFunctions.bundleToMap(intent.getExtras()), mContext);


                }
                // An error push only invalidates the menu, which makes onPrepareOptionsMenu run
                // again and reapply the filter bar state.
                if (intent.getAction().equals(Config.PUSH_NOTIFICATION_ERROR)) {
                    getActivity().invalidateOptionsMenu();
                }
            }
        };

        // The list starts empty; onRefreshComplete fills this adapter once the first load returns.
        // Setting the callback routes row clicks to rowClicked.
        ArrayList<Message> messages_array = new ArrayList<>();
        MessagesArrayAdapter adapter = new MessagesArrayAdapter(mContext, android.R.id.list, messages_array);
        adapter.setCallback(this);
        setListAdapter(adapter);


        // Placeholder at position 0 with id 0 matches the default machine selection; loadFilters
        // appends the server's machines after it.
        ArrayList<Machine> machinesArray = new ArrayList<>();
        Machine emptyMachine = new Machine(0, "", getString(R.string.filter_all_machines));
        machinesArray.add(0, emptyMachine);
        filter_machines_adapter = new ArrayAdapter<Machine>(mContext, R.layout.spiner_item, machinesArray);



        // Two placeholders: a blank entry with id -1 at position 0 and "all errors" with id 0 at
        // position 1. This is why the default error selection is 1, and why setFilters("clock")
        // resolves to position 0 through getErrorPosition(-1).
        ArrayList<ErrorType> errorsArray = new ArrayList<>();
        ErrorType emptyError = new ErrorType(-1, "", mContext);
        errorsArray.add(0, emptyError);
        emptyError = new ErrorType(0, getString(R.string.filter_all_errors), mContext);
        errorsArray.add(1, emptyError);
        filter_errors_adapter = new ArrayAdapter<ErrorType>(mContext, R.layout.spiner_item, errorsArray);

        // Status entries come from a resource array, and the selected index itself is what
        // initiateLoad sends as the status.
        filter_status_adapter = new ArrayAdapter<String>(mContext, R.layout.spiner_item, getResources().getStringArray(R.array.error_statuses));

        // Asynchronous; the machine and error-type adapters fill in later, after the spinners may
        // already be showing their placeholders.
        loadFilters();


        // At this point the spinners are not bound yet, so initiateLoad sends error type 0 and
        // machine 0 and takes the status position and dates straight from the fields.
        initiateLoad();


        // The retained fragment object outlives configuration changes, so onCreate does not run
        // again then. onViewCreated rebinds the new views using the kept fields and adapters.
        setRetainInstance(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Flags are armed before the adapters are attached, since binding a spinner can fire an
        // initial onItemSelected.
        filter_errors_first_sel = true;
        filter_status_first_sel = true;
        filter_machines_first_sel = true;

        // Both date buttons and the spinners are looked up through the activity's view hierarchy
        // rather than this fragment's view.
        from_date = getActivity().findViewById(R.id.from_date_btn);

        // Shown as day.month.year with the month made one-based; for example, from_day 7 and
        // from_month 0 display as 07.01 followed by the four-digit year.
        from_date.setText(String.format("%02d.%02d.%4d", from_day, (from_month + 1), from_year));
        from_date.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Show the DatePickerDialog

                Dialogs.showDatePickerDialog(getActivity(), from_year, from_month, from_day, new Dialogs.AcceptDatePickerInterface() {
                    @Override
                    public void dateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                        // Reloads only when the picked date differs, so confirming the same date
                        // again does not send a request.
                        if (from_year != year || from_month != monthOfYear || from_day != dayOfMonth) {
                            from_year = year;
                            from_month = monthOfYear;
                            from_day = dayOfMonth;
                            from_date.setText(String.format("%02d.%02d.%4d", dayOfMonth, (monthOfYear + 1), year));

                            initiateLoad();
                        }
                    }
                });
            }


        });


        to_date = getActivity().findViewById(R.id.to_date_btn);

        to_date.setText(String.format("%02d.%02d.%4d", to_day, (to_month + 1), to_year));

        to_date.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Show the DatePickerDialog
                Dialogs.showDatePickerDialog(getActivity(), to_year, to_month, to_day, new Dialogs.AcceptDatePickerInterface() {
                    @Override
                    public void dateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {


                        // Same rule as the from-date picker: no change, no reload.
                        if (to_year != year || to_month != monthOfYear || to_day != dayOfMonth) {
                            to_year = year;
                            to_month = monthOfYear;
                            to_day = dayOfMonth;

                            to_date.setText(String.format("%02d.%02d.%4d", dayOfMonth, (monthOfYear + 1), year));

                            initiateLoad();
                        }


                    }
                });
            }
        });


        filter_errors = getActivity().findViewById(R.id.filter_errors);
        filter_errors.setAdapter(filter_errors_adapter);
        filter_errors.setPrompt("filter_errors");
        filter_errors.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // The position is stored before the flag check, so even a swallowed callback
                // records what the spinner now shows and initiateLoad reads the right entry.
                filter_errors_selected = position;

                // Consumes the callback caused by binding or a programmatic setSelection; only
                // later, user-driven changes reload.
                if (filter_errors_first_sel) {
                    filter_errors_first_sel = false;
                } else {

                    initiateLoad();

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }

        });
        filter_machines = getActivity().findViewById(R.id.filter_machines);
        filter_machines.setAdapter(filter_machines_adapter);
        filter_machines.setPrompt("filter_machines");
        filter_machines.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Same pattern as the error spinner: record the position, then reload only if this
                // is not the expected programmatic callback.
                filter_machines_selected = position;

                if (filter_machines_first_sel) {
                    filter_machines_first_sel = false;
                } else {

                    initiateLoad();

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }

        });

        filter_status = getActivity().findViewById(R.id.filter_status);
        filter_status.setAdapter(filter_status_adapter);
        filter_status.setPrompt("filter_status");
        filter_status.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Same pattern for the status spinner.
                filter_status_selected = position;
                if (filter_status_first_sel) {
                    filter_status_first_sel = false;
                } else {

                    initiateLoad();

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }

        });

        // Armed again right before the restoring setSelection calls, so the callbacks they cause
        // are consumed rather than starting loads; onCreate has already started one.
        filter_errors_first_sel = true;
        filter_status_first_sel = true;
        filter_machines_first_sel = true;

        // Restores the saved or retained positions, so after rotation or recreation the spinners
        // show the filters that are still in effect.
        filter_errors.setSelection(filter_errors_selected);
        filter_machines.setSelection(filter_machines_selected);
        filter_status.setSelection(filter_status_selected);

        // Set a listener to be invoked when the list should be refreshed.
        setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initiateLoad();
            }
        });




        getListView().setFastScrollEnabled(true);






    }


    /**
     * Linear scan of the error adapter for an entry whose id equals errCode. For example, if id
     * 1001 sits at position 5, it returns 5. It returns 0, the id -1 placeholder position, both
     * when no entry matches and when the spinner is not bound yet, for example before the error
     * types have loaded.
     */
    private int getErrorPosition(int errCode) {
        int index = 0;
        if (filter_errors != null) {

            ArrayAdapter<ErrorType> adapter = (ArrayAdapter<ErrorType>) filter_errors.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                if (adapter.getItem(i).getId() == errCode) {

                    index = i;

                    break;
                }
            }
        }

        return index;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The same receiver is registered twice with separate filters; the single
        // unregisterReceiver in onPause removes both registrations, so broadcasts are handled only
        // while the fragment is resumed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter(Config.PUSH_NOTIFICATION_CHAT));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter(Config.PUSH_NOTIFICATION_ERROR));
        // Forces onPrepareOptionsMenu so the filter bar matches filter_messages_bar_visible after
        // returning.
        getActivity().invalidateOptionsMenu();

    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();

    }

    /**
     * Builds a getMessages request from the current field values and replaces the list when the
     * server answers with error "0".
     */
    public void initiateLoad() {






        ArrayAdapter<ErrorType> errAdapter;
        int err_type_id = 0;
        // Translates the stored position into the entry's id; for example, the default position 1
        // gives id 0, meaning all errors. While the spinner or its adapter is missing, the id
        // stays 0.
        if (filter_errors != null && (errAdapter = (ArrayAdapter<ErrorType>) filter_errors.getAdapter()) != null) {
            err_type_id = errAdapter.getItem(filter_errors_selected).getId();
        }

        ArrayAdapter<Machine> machineAdapter;
        int machine_id = 0;
        if (filter_machines != null && (machineAdapter = (ArrayAdapter<Machine>) filter_machines.getAdapter()) != null) {
            machine_id = machineAdapter.getItem(filter_machines_selected).getId();
        }


        // The request uses year-month-day with zero padding and a one-based month, unlike the
        // day.month.year text on the buttons.
        String fromDate = String.format("%4d-%02d-%02d", from_year, (from_month + 1), from_day);
        String toDate = String.format("%4d-%02d-%02d", to_year, (to_month + 1), to_day);

        // The status is passed as the raw spinner position, so the order of the error_statuses
        // array has to match the values the server expects.
        ApiClient.getMessages(filter_status_selected, err_type_id, machine_id, fromDate, toDate, getActivity(),
                new Callback<MessagesResponse>() {

                    @Override
                    public void onResponse(Call<MessagesResponse> call, Response<MessagesResponse> response) {
                        // The refresh indicator is stopped on every response, whatever its status
                        // or error field says.
                        setRefreshing(false);
                        if (response.isSuccessful()) {


                            // Server protocol: "0" is success, "err_login" ends the session, and
                            // any other string is shown as the error. A non-successful HTTP status
                            // only stops the indicator.
                            switch (response.body().getError()) {
                                case "0":
                                    onRefreshComplete(response.body().getMessages());
                                    break;
                                case "err_login":
                                    MainFunctions.sessionExpired(getActivity());
                                    break;
                                default:
                                    MainFunctions.showError(response.body().getError(), getActivity());
                                    break;
                            }


                        } // status code
                    }

                    @Override
                    public void onFailure(Call<MessagesResponse> call, Throwable t) {
                        t.printStackTrace();
                        // Network failure: the indicator is stopped and the no-internet message is
                        // shown through the application context.
                        setRefreshing(false);
                        MainFunctions.showError(R.string.error_no_internet, mContext);
                    }
                });


    }

    // Called when our Refresh network call has finished.
    @SuppressWarnings("unchecked")
    private void onRefreshComplete(List<Message> result) {
        Log.i(LOG_TAG, "onRefreshComplete");
        // Remove all items from the ListAdapter, and then replace them with the new items
        MainActivity ma = (MainActivity) getActivity();
        // If the fragment has no activity when the response arrives, the result is dropped.
        if (ma != null) {
            ArrayAdapter<Message> adapter = (ArrayAdapter) getListAdapter();
            // A null message list leaves the current rows untouched; only a non-null list replaces
            // them.
            if (result != null) {

                adapter.clear();
                for (Message message : result) {
                    adapter.add(message);
                    // Each message that is now shown has its notification cleared, keyed by its
                    // row id parsed as an int.
                    NotificationUtils.clearNotifications(Integer.parseInt(message.getRowID()), getActivity());
                }
                // A non-empty result scrolls back to the first row; an empty one invalidates the
                // data set so the list shows no rows.
                if (result.size() > 0) {
                    adapter.notifyDataSetChanged();
                    getListView().setSelection(0);
                } else {
                    adapter.notifyDataSetInvalidated();
                }
            }
        }

    }

    /**
     * Sends a refresh command for the row's id; on error "0" it reloads the list and the menu, and
     * it uses the same error protocol as initiateLoad.
     */
    public void refreshClicked(Message message) {
        ApiClient.refreshMessage(Integer.parseInt(message.getRowID()), getActivity(), new Callback<CommandResponse>() {
            @Override
            public void onResponse(Call<CommandResponse> call, Response<CommandResponse> response) {
                if (response.isSuccessful()) {


                    switch (response.body().getError()) {
                        case "0":
                            initiateLoad();
                            if (getActivity() != null) getActivity().invalidateOptionsMenu();


                            break;
                        case "err_login":
                            MainFunctions.sessionExpired(getActivity());
                            break;
                        default:
                            MainFunctions.showError(response.body().getError(), getActivity());
                            break;
                    }


                } // status code
            }

            @Override
            public void onFailure(Call<CommandResponse> call, Throwable t) {
                Log.e("initiateLoad", t.toString());
                t.printStackTrace();
                MainFunctions.showError(R.string.error_no_internet, mContext);

            }
        });
    }

    /**
     * Sends an accept command for the row's id, with the same success, session and error handling
     * as refreshClicked.
     */
    public void acceptClicked(Message message) {

        ApiClient.acceptMessage(Integer.parseInt(message.getRowID()), getActivity(), new Callback<CommandResponse>() {
            @Override
            public void onResponse(Call<CommandResponse> call, Response<CommandResponse> response) {
                if (response.isSuccessful()) {

                    switch (response.body().getError()) {
                        case "0":
                            initiateLoad();
                            if (getActivity() != null) getActivity().invalidateOptionsMenu();

                            break;
                        case "err_login":
                            MainFunctions.sessionExpired(getActivity());
                            break;
                        default:
                            MainFunctions.showError(response.body().getError(), getActivity());
                            break;
                    }

                } // status code
            }

            @Override
            public void onFailure(Call<CommandResponse> call, Throwable t) {
                t.printStackTrace();
                MainFunctions.showError(R.string.error_no_internet, mContext);

            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu optionsMenu, MenuInflater inflater) {
        // Keeps the menu that MainFunctions builds, so that showFilters and hideFilters can change
        // the filter item's icon.
        this.menu = MainFunctions.CreateOptionsMenu(this, optionsMenu, inflater, false);




        super.onCreateOptionsMenu(menu, inflater);

    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // Runs after every invalidateOptionsMenu (from the receiver, onResume, successful commands
        // and error types loading) and redraws the bar from the saved flag.
        if (filter_messages_bar_visible) {
            showFilters();
        } else {
            hideFilters();
        }

    }

    /**
     * Marks the bar hidden, switches the icon back to search and collapses the bar with a duration
     * argument of 300.
     */
    private void hideFilters() {
        if (menu == null) {
            return;
        }
        MenuItem item = menu.findItem(R.id.action_show_filters);



        final View filter = getActivity().findViewById(R.id.filter_messages_bar);
        filter_messages_bar_visible = false;
        item.setIcon(R.drawable.ic_search_white_24dp);
        MainFunctions.collapse(filter, 300, 0);



    }
    /**
     * Marks the bar visible, switches the icon to the reset icon and expands the bar to its
     * measured height.
     */
    private void showFilters() {
        if (menu == null) {
            return;
        }
        MenuItem item = menu.findItem(R.id.action_show_filters);

        final View filter = getActivity().findViewById(R.id.filter_messages_bar);
        filter_messages_bar_visible = true;
        item.setIcon(R.drawable.ic_settings_backup_restore_white_24dp);



        // The bar may be collapsed, so it is measured here to find the height it should expand to.
        filter.measure(
                ViewGroup.LayoutParams.MATCH_PARENT, //Width of parent
                ViewGroup.LayoutParams.WRAP_CONTENT); //Initial Height


        filtersHeight = filter.getMeasuredHeight();


        MainFunctions.expand(filter, 300, filtersHeight);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item acts as the filter toggle: while the bar is open, a tap resets all filters
        // (and resetFilters hides the bar); otherwise it opens the bar. Returning true marks the
        // item as handled.
        if (filter_messages_bar_visible) {
            resetFilters();
        } else {
            showFilters();
        }
        return true;
    }

    /**
     * Restores the default date range and the default spinner positions, reloads once, and
     * collapses the bar.
     */
    public void resetFilters() {


        // The same default range as in onCreate: today back to today minus messages_days_ago, with
        // an empty value falling back to 3.
        Calendar calendar = Calendar.getInstance();
        to_year = calendar.get(Calendar.YEAR);
        to_month = calendar.get(Calendar.MONTH);
        to_day = calendar.get(Calendar.DAY_OF_MONTH);
        String days_ago = MyPreferenceManager.getPrefManager(getActivity()).getString("messages_days_ago", "3");
        if (days_ago.length() <= 0) {
            days_ago = "3";
        }
        int daysAgo = Integer.parseInt(days_ago);
        calendar.add(Calendar.DAY_OF_MONTH, -daysAgo);
        from_year = calendar.get(Calendar.YEAR);
        from_month = calendar.get(Calendar.MONTH);
        from_day = calendar.get(Calendar.DAY_OF_MONTH);
        // A flag is armed only when the selection will actually change, because setSelection to
        // the current position fires no callback and a stale flag would swallow the user's next
        // real choice. For example, errors at position 3 arm the flag and the callback from
        // setSelection(1) is consumed; errors already at 1 leave it false.
        filter_errors_first_sel = (filter_errors_selected != 1);
        filter_machines_first_sel = (filter_machines_selected != 0);
        filter_status_first_sel = (filter_status_selected != 0);
        filter_errors_selected = 1;
        filter_machines_selected = 0;
        filter_status_selected = 0;

        filter_errors.setSelection(filter_errors_selected);
        filter_machines.setSelection(filter_machines_selected);
        filter_status.setSelection(filter_status_selected);

        from_date.setText(String.format("%02d.%02d.%4d", from_day, (from_month + 1), from_year));
        to_date.setText(String.format("%02d.%02d.%4d", to_day, (to_month + 1), to_year));

        // One explicit load covers all the changes above, because the spinner callbacks were
        // suppressed.
        initiateLoad();
        hideFilters();
    }


    /**
     * Applies a preset for a message category: the matching error type, status position 1, all
     * machines and a range from one year ago to today. An unrecognized type leaves both the error
     * and status positions at 0.
     */
    public void setFilters(String type) {


        int err_type_id = 0;
        int status_id = 0;

        switch (type) {
            case "door":
                // The error code is translated into an adapter position; if the error types have
                // not arrived yet, getErrorPosition gives 0.
                err_type_id = getErrorPosition(1001);

                status_id = 1;
                break;
            case "signal":
                err_type_id = getErrorPosition(1006);
                status_id = 1;
                break;
            case "power":
                err_type_id = getErrorPosition(1003);

                status_id = 1;
                break;
            case "clock":
                err_type_id = getErrorPosition(-1);

                status_id = 1;
                break;
        }


        final Calendar calendar = Calendar.getInstance();
        to_year = calendar.get(Calendar.YEAR);
        to_month = calendar.get(Calendar.MONTH);
        to_day = calendar.get(Calendar.DAY_OF_MONTH);
        // "From" is exactly one year before today, with the same day and month. The buttons then
        // show "-" even though the fields hold this range, and the next date pick starts from
        // these values.
        calendar.add(Calendar.YEAR, -1);
        from_year = calendar.get(Calendar.YEAR);
        from_month = calendar.get(Calendar.MONTH);
        from_day = calendar.get(Calendar.DAY_OF_MONTH);


        from_date.setText("-");
        to_date.setText("-");
        // Same rule as in resetFilters: arm a flag only where setSelection will change the
        // position, so its callback is consumed and no extra load starts.
        filter_errors_first_sel = !(filter_errors_selected == err_type_id);
        filter_machines_first_sel = !(filter_machines_selected == 0);
        filter_status_first_sel = !(filter_status_selected == status_id);
        filter_errors_selected = err_type_id;
        filter_machines_selected = 0;
        filter_status_selected = status_id;

        filter_errors.setSelection(filter_errors_selected);
        filter_machines.setSelection(filter_machines_selected);
        filter_status.setSelection(filter_status_selected);


        menu.findItem(R.id.action_show_filters);



        // Loads with the preset, then opens the bar so the applied filters are visible.
        initiateLoad();
        showFilters();



    }

    /**
     * Starts two independent requests, for machines and for error types, and appends each result
     * after the placeholders. If a request fails, only a stack trace is printed, and the spinner
     * keeps just its placeholders.
     */
    private void loadFilters() {


        ApiClient.getMachines(getActivity(), new Callback<MachinesResponse>() {
            @Override
            public void onResponse(Call<MachinesResponse> call, Response<MachinesResponse> response) {
                if (response.isSuccessful()) {


                    switch (response.body().getError()) {
                        case "0":

                            // Appending keeps the "all machines" placeholder at position 0, so the
                            // stored positions and the default 0 stay valid.
                            filter_machines_adapter.addAll(response.body().getMachines());


                            break;
                        case "err_login":
                            MainFunctions.sessionExpired(getActivity());
                            break;
                        default:
                            MainFunctions.showError(response.body().getError(), getActivity());
                            break;
                    }


                }

            }

            @Override
            public void onFailure(Call<MachinesResponse> call, Throwable t) {
                t.printStackTrace();

            }
        });


        ApiClient.getErrorTypes(getActivity(), new Callback<ErrorTypesResponse>() {
            @Override
            public void onResponse(Call<ErrorTypesResponse> call, Response<ErrorTypesResponse> response) {
                if (response.isSuccessful()) {


                    switch (response.body().getError()) {
                        case "0":

                            // Appended after the two placeholders, so positions 0 and 1 keep their
                            // meaning.
                            filter_errors_adapter.addAll(response.body().getErrorTypes());
                            // Redraws the menu once the error types are in, which reapplies the
                            // filter bar state through onPrepareOptionsMenu.
                            if (getActivity() != null) getActivity().invalidateOptionsMenu();


                            break;
                        case "err_login":
                            MainFunctions.sessionExpired(getActivity());
                            break;
                        default:
                            MainFunctions.showError(response.body().getError(), getActivity());
                            break;
                    }


                }

            }

            @Override
            public void onFailure(Call<ErrorTypesResponse> call, Throwable t) {
                t.printStackTrace();

            }
        });


    }

}
