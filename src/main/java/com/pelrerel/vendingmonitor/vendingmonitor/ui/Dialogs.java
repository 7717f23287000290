/*
 * Shows four dialog fragments: a machine message with accept and refresh actions, a machine's sold
 * quantities with an incaso sum entry, quantity totals only, and a date picker. Each show method
 * stores its callback in a static field, puts the input into the fragment's argument Bundle,
 * removes any fragment already under the same tag and shows the new one in a back-stacked
 * transaction. Each fragment reads its arguments in onCreateDialog and, from its button listeners,
 * calls the static callback if one is set. A later show call replaces the callback for every open
 * dialog of that kind.
 */
package com.pelrerel.vendingmonitor.vendingmonitor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayout;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrerel.vendingmonitor.vendingmonitor.R;
import com.pelrerel.vendingmonitor.vendingmonitor.models.Message;
import com.pelrerel.vendingmonitor.vendingmonitor.models.Product;
import com.pelrerel.vendingmonitor.vendingmonitor.models.QtyRow;
import com.pelrerel.vendingmonitor.vendingmonitor.utils.MainFunctions;

import java.util.List;

public class Dialogs {

    /**
     * Callbacks are kept in static fields rather than in the argument Bundle, so they outlive any
     * one fragment instance; listeners call one only when it is non-null.
     */
    private static AcceptRefreshInterface m_acceptRefreshCallbacks;
    private static IncasoSumInterface m_incasoSumCallbacks;
    private static AcceptDatePickerInterface m_acceptDatePickerCallbacks;

    /**
     * The message goes into the arguments as a Parcelable under "msg", which AcceptRefreshDialog
     * reads back; cb may be null, and then the accept and refresh buttons do nothing beyond
     * closing.
     */
    public static void showAcceptRefreshDialog(Activity activity, Message msg, AcceptRefreshInterface cb) {
        m_acceptRefreshCallbacks = cb;
        Bundle args = new Bundle();
        args.putParcelable("msg", msg);
        FragmentManager fm = activity.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Removing an earlier fragment under the same tag in the same transaction that shows the
        // new one keeps at most one dialog per tag on screen.
        Fragment prev = fm.findFragmentByTag("dialog_accept_refresh");
        if (prev != null) {
            ft.remove(prev);
        }
        // With a null name, pressing back pops this transaction, removing the dialog and restoring
        // any fragment removed above.
        ft.addToBackStack(null);

        DialogFragment dialog = new AcceptRefreshDialog();
        dialog.setArguments(args);
        // show adds the fragment under the tag and commits the transaction, so the tag lookup on
        // the next call finds this instance.
        dialog.show(ft, "dialog_accept_refresh");
    }

    public static void showQtysDialog(Activity activity, QtyRow row, IncasoSumInterface i) {
        // The incaso callback receives the entered text and the dialog, so it alone decides
        // whether and when the dialog closes (see onResume below).
        m_incasoSumCallbacks = i;
        Bundle args = new Bundle();
        args.putParcelable("row", row);
        FragmentManager fm = activity.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("dialog_qtys");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        DialogFragment dialog = new QtysDialog();
        dialog.setArguments(args);
        dialog.show(ft, "dialog_qtys");
    }

    /**
     * No callback is taken because the totals dialog only has a close button.
     */
    public static void showQtyTotalsDialog(Activity activity, QtyRow row) {
        Bundle args = new Bundle();
        args.putParcelable("row", row);
        FragmentManager fm = activity.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("dialog_qty_totals");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        DialogFragment dialog = new QtyTotalsDialog();
        dialog.setArguments(args);
        dialog.show(ft, "dialog_qty_totals");
    }

    public static void showDatePickerDialog(Activity activity, int year, int month, int day, AcceptDatePickerInterface cb) {
        m_acceptDatePickerCallbacks = cb;
        Bundle args = new Bundle();
        // The values go straight to DatePickerDialog, where month is zero-based, so a caller must
        // pass 0 for January.
        args.putInt("year", year);
        args.putInt("month", month);
        args.putInt("day", day);
        FragmentManager fm = activity.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("dialog_select_date");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        DialogFragment dialog = new FromDatePickerFragment();
        dialog.setArguments(args);
        dialog.show(ft, "dialog_select_date");
    }

    public interface AcceptRefreshInterface {
        void acceptClicked(Message msg);
        void refreshClicked(Message msg);
    }

    public interface IncasoSumInterface {
        /**
         * Gets the live EditText and dialog rather than a parsed value, so the implementer reads
         * and validates the sum and calls d.dismiss() when done.
         */
        void incasoSumClicked(String machineID, EditText incasoSumText, AlertDialog d);
    }

    public interface AcceptDatePickerInterface {
        void dateSet(DatePicker v, int year, int month, int day);
    }

    public static class AcceptRefreshDialog extends DialogFragment {
        private static final String VERSION_UNAVAILABLE = "N/A";
        private Message msg;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Expects "msg" in the arguments; getArguments() is null if the fragment was created
            // without the show method.
            msg = getArguments().getParcelable("msg");
            final Activity a = getActivity();
            View v = getActivity().getLayoutInflater().inflate(R.layout.accept_refresh_dialog, null);
            TextView dialogMachine = v.findViewById(R.id.dialog_machine);
            dialogMachine.setCompoundDrawablesWithIntrinsicBounds(msg.getImageId(), 0, 0, 0);
            dialogMachine.setText(msg.getMachineNum() + " - " + msg.getMachineName());
            TextView dialogError = v.findViewById(R.id.dialog_error);
            dialogError.setText(msg.getErrorQty() + " x " + MainFunctions.getErrorMsgTranslated(msg.getErrorNum(), a));
            TextView dialogInfo = v.findViewById(R.id.dialog_info);
            dialogInfo.setText(Html.fromHtml(MainFunctions.getErrorDescTranslated(msg.getErrorNum(), a)));
            TextView received_on = v.findViewById(R.id.received_on);
            received_on.setText(msg.getTime());
            TextView accepted_on = v.findViewById(R.id.accepted_on);
            accepted_on.setText(msg.getAccepted());
            // Any status other than "Accepted", compared case-insensitively, colours the received
            // time red; a null status throws.
            if (msg.getStatus().equalsIgnoreCase("Accepted")) {
                received_on.setTextColor(ContextCompat.getColor(a, R.color.holo_green_dark));
            } else {
                received_on.setTextColor(ContextCompat.getColor(a, R.color.holo_red_dark));
            }

            // The dialog is built from the custom view only; buttons are added afterwards with
            // setButton, each slot at most once.
            final AlertDialog d = new AlertDialog.Builder(getActivity()).setView(v).create();

            // The accept button exists only when canAccept equals "Yes" ignoring case; otherwise
            // the positive slot stays empty.
            if (msg.getCanAccept().equalsIgnoreCase("Yes")) {
                d.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.btn_accept), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int idx) {
                        if (m_acceptRefreshCallbacks != null) m_acceptRefreshCallbacks.acceptClicked(msg);
                    }
                });
            }

            if(msg.getCanRefresh().equalsIgnoreCase("Yes")) {
                d.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.btn_refresh), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int idx) {
                        if (m_acceptRefreshCallbacks != null) m_acceptRefreshCallbacks.refreshClicked(msg);
                    }
                });
            } 

            // The close button needs no action: AlertDialog dismisses itself after any button's
            // listener returns.
            d.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.btn_close), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int idx) { 
                }
            });
            return d;
        }
    }

    public static class QtysDialog extends DialogFragment {
        private static final String VERSION_UNAVAILABLE = "N/A";
        private QtyRow row;
        private EditText incasoSumText;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Reads the row under the same "row" key that showQtysDialog uses.
            row = getArguments().getParcelable("row");
            final Activity a = getActivity();
            View v = getActivity().getLayoutInflater().inflate(R.layout.qtys_dialog, null);
            GridLayout products_grid = v.findViewById(R.id.products_grid);

            TextView dialogMachine = v.findViewById(R.id.dialog_machine);
            dialogMachine.setText(row.getMachineNum() + " - " + row.getMachineName());

            incasoSumText = v.findViewById(R.id.incaso_sum);

            TextView lastCharge = v.findViewById(R.id.last_charge);
            lastCharge.setText(row.getPaymentDateTime());

            TextView daysAgo = v.findViewById(R.id.days_ago);
            daysAgo.setText(row.getDays());

            List<Product> products = row.getProducts();
            // Each product adds two grid children, name then quantity, inserted at indexes num and
            // num+1; num starts at 6 and rises by 2, so product i lands at 6+2i and 7+2i, e.g. the
            // third product (i = 2) at 10 and 11.
            int num = 6;
            for (int i = 0; i < products.size(); i++) {
                TextView temp = new TextView(a);
                temp.setText(Html.fromHtml(products.get(i).getProductName()));
                temp.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                temp.setTypeface(null, Typeface.ITALIC);
                products_grid.addView(temp, num);

                TextView temp2 = new TextView(a);
                // Rounds the sold quantity string to two decimals: "3.456" gives 345.6, rounded to
                // 346, divided to 3.46; a whole value prints as "3.0", and non-numeric text throws
                // NumberFormatException.
                double Qty = (double) Math.round(Double.parseDouble(products.get(i).getSoldQty()) * 100) / 100;
                temp2.setText("  " + Double.toString(Qty) + " " + products.get(i).getMeasureUnitName());
                temp2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                temp2.setTypeface(null, Typeface.ITALIC);
                temp2.setTextColor(ContextCompat.getColor(a, R.color.holo_red_dark));
                products_grid.addView(temp2, num+1);

                num += 2;
            }

            final AlertDialog d = new AlertDialog.Builder(getActivity()).setView(v).create();
            // This listener is replaced in onResume, so it matters only before that replacement;
            // through it the dialog would auto-dismiss after the callback.
            d.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.btn_incaso), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int idx) {
                    if (m_incasoSumCallbacks != null) m_incasoSumCallbacks.incasoSumClicked(row.getMachineID(), incasoSumText, d);
                }
            });

            d.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.btn_close), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int idx) {
                }
            });

            return d;
        }

        // reassign click listener to override default dismiss
        @Override
        public void onResume() {
            // The positive button exists only after the dialog is shown, which happens in
            // super.onResume, so getButton here returns it, whereas in onCreateDialog it would not
            // yet.
            super.onResume();
            final AlertDialog d = (AlertDialog) getDialog();
            if (d != null) {
                Button dismissBtn = d.getButton(DialogInterface.BUTTON_POSITIVE);
                // A View listener set directly on the button bypasses AlertDialog's automatic
                // dismissal, so an invalid sum can be rejected while the dialog stays open.
                dismissBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (m_incasoSumCallbacks != null) m_incasoSumCallbacks.incasoSumClicked(row.getMachineID(), incasoSumText, d);
                    }
                });
            }
        }
    }

    public static class QtyTotalsDialog extends DialogFragment {
        private static final String VERSION_UNAVAILABLE = "N/A";
        private QtyRow row;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Same layout logic as QtysDialog but with no machine header or incaso field: products
            // use the clear product name and fill the grid from index 0, so product i sits at 2i
            // and 2i+1.
            row = getArguments().getParcelable("row");
            final Activity a = getActivity();
            View v = getActivity().getLayoutInflater().inflate(R.layout.qty_totals_dialog, null);
            GridLayout products_grid = v.findViewById(R.id.products_grid);

            List<Product> products = row.getProducts();
            int num = 0;
            for (int i = 0; i < products.size(); i++) {
                TextView temp = new TextView(a);
                temp.setText(Html.fromHtml(products.get(i).getClearProductName()));
                temp.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                temp.setTypeface(null, Typeface.ITALIC);
                products_grid.addView(temp, num);

                TextView temp2 = new TextView(a);
                // Same two-decimal rounding as in QtysDialog, with the same NumberFormatException
                // on non-numeric quantities.
                double Qty = (double) Math.round(Double.parseDouble(products.get(i).getSoldQty()) * 100) / 100;
                temp2.setText("  " + Double.toString(Qty) + " " + products.get(i).getMeasureUnitName());
                temp2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                temp2.setTypeface(null, Typeface.ITALIC);
                temp2.setTextColor(ContextCompat.getColor(a, R.color.holo_red_dark));
                products_grid.addView(temp2, num+1);

                num += 2;
            }

            final AlertDialog d = new AlertDialog.Builder(getActivity()).setView(v).create();

            d.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.btn_close), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int idx) {
                }
            });

            return d;
        }
    }

    /**
     * Wraps DatePickerDialog in a fragment and registers itself as the date listener, so the
     * chosen date is forwarded to the static date callback.
     */
    public static class FromDatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int year = getArguments().getInt("year");
            int month = getArguments().getInt("month");
            int day = getArguments().getInt("day");
            // The arguments give the initial date; getInt returns 0 for a missing key, which
            // DatePickerDialog would show as day 0 of January of year 0.
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Called only when the user confirms a date; cancelling never reaches the callback.
            if (m_acceptDatePickerCallbacks != null) m_acceptDatePickerCallbacks.dateSet(view, year, month, day);
        }
    }
}
