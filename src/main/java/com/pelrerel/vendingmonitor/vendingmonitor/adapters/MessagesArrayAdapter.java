/*
 * Shows vending-machine messages in a list and narrows them by machine and by error text. The
 * shown rows come from filteredData, which getCount, getItem and getView all read. originalData
 * holds the full list handed to the constructor. The filter reads a JSON constraint, builds a new
 * list from originalData, and publishResults swaps that list in as the shown one. Between filter
 * runs, add and clear keep the shown list in step with the base adapter. Row clicks go to a
 * RowClickAdapterCallback set through setCallback.
 */
package com.pelrerel.vendingmonitor.vendingmonitor.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrerel.vendingmonitor.vendingmonitor.R;
import com.pelrerel.vendingmonitor.vendingmonitor.models.Message;
import com.pelrerel.vendingmonitor.vendingmonitor.utils.MainFunctions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessagesArrayAdapter extends ArrayAdapter<Message> implements Filterable
{
    /**
     * Receives row clicks; it may stay null, and then clicks do nothing.
     */
    private RowClickAdapterCallback callback;

    /**
     * Full set of rows the filter scans; it is the constructor's list cast to ArrayList, so
     * callers must pass an ArrayList.
     */
    private ArrayList<Message> originalData = null;
    /**
     * Rows actually shown; getCount and getItem use only this list, and publishResults replaces it
     * with each filter result.
     */
    private ArrayList<Message> filteredData = null;
    private Filter myFilter = new Filter()
    {
        // The constraint is a JSON object with optional "machine" and "error" values
        protected FilterResults performFiltering(CharSequence constraint)
        {
            FilterResults results;

            Log.w("performFiltering:", constraint.toString());

            // An empty name or error means no limit on that field. Both stay empty when the
            // constraint is not valid JSON, and then every row passes.
            String machineName = "";
            String errorMsg = "";

            try
            {
                JSONObject filter = new JSONObject(constraint.toString());

                // A value equal to the localized all-machines label, ignoring case, counts as no
                // limit, the same as a missing key; the error key works the same way below.
                if (filter.has("machine") && !filter.getString("machine").equalsIgnoreCase(context.getString(R.string.filter_all_machines)))
                {
                    machineName = filter.getString("machine");
                }

                if (filter.has("error") && !filter.getString("error").equalsIgnoreCase(context.getString(R.string.filter_all_errors)))
                {
                    errorMsg = filter.getString("error");
                }

            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            ArrayList<Message> list = originalData;
            results = new FilterResults();
            ArrayList<Message> fList = new ArrayList<>();

            // When originalData is null, values stays null and count stays 0, so publishResults
            // sets the shown list to null and getCount reports 0.
            if (list != null)
            {
                int count = list.size();
                for (int i = 0; i < count; i++)
                {
                    Message message = list.get(i);

                    // A row is kept when each non-empty criterion matches exactly, with case: the
                    // machine name against getMachineName, and the error text against the
                    // translated text of the row's error number. Example: with the constraint
                    // {"machine":"M1"}, rows named M1 are kept whatever their error, and a row
                    // named m1 is dropped.
                    if ((machineName.length() == 0 || machineName.equals(message.getMachineName())) &&
                        (errorMsg.length() == 0 || errorMsg.equals( MainFunctions.getErrorMsgTranslated(message.getErrorNum(), getContext() ))))
                    {
                        fList.add(message);
                    }
                }
                results.values = fList;
                results.count = fList.size();
            }

            return results;
        }


        protected void publishResults(CharSequence constraint, FilterResults results)
        {
            // Runs on the UI thread after performFiltering; the result list replaces the shown one
            // wholesale.
            filteredData = (ArrayList<Message>) results.values;

            Log.w("publishResults:", results.count + "");

            // An empty result invalidates the data set instead of only reporting a change.
            if (results.count > 0)
            {
                notifyDataSetChanged();
            }
            else
            {
                notifyDataSetInvalidated();
            }
        }
    };
    final Context context;

    public MessagesArrayAdapter(Context context, int resource, List<Message> objects)
    {
        super(context, resource, objects);

        this.context = context;
        // The shown list starts empty, so nothing is displayed until add is called or a filter
        // runs, even if objects already holds rows.
        filteredData = new ArrayList<>();
        originalData = (ArrayList<Message>) objects;
    }

    /**
     * Appends to the base adapter and to the shown list, so the row appears without re-filtering;
     * it is not checked against the current filter.
     */
    public void add(Message message)
    {
        super.add(message);

        // After a filter run with a null originalData the shown list is null, and then only the
        // base adapter gets the row.
        if (filteredData == null) return;

        filteredData.add(message);
    }

    public void clear()
    {
        super.clear();

        if (filteredData == null) return;

        filteredData.clear();
    }

    @Override
    public int getCount()
    {
        // Counts shown rows, not the base adapter's rows.
        return filteredData == null ? 0 : filteredData.size();
    }

    public Message getItem(int position)
    {
        // The position indexes the shown list, so it must be below getCount.
        return filteredData.get(position);
    }

    public void setCallback(RowClickAdapterCallback callback)
    {
        this.callback = callback;
    }

    public View getView(int position, View view, ViewGroup parent)
    {
        Message rowItem = getItem(position);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final ViewHolder holder;

        // A recycled row already carries its ViewHolder in its tag, so the view lookups happen
        // only when a row is first inflated.
        if (view == null)
        {
            view = layoutInflater.inflate(R.layout.messages_row, null);

            holder = new ViewHolder();
            holder.txtMachineName = view.findViewById(R.id.machine_name);
            holder.txtError = view.findViewById(R.id.error);
            holder.txtAccepted = view.findViewById(R.id.accepted);
            holder.txtTime = view.findViewById(R.id.time);
            holder.imageView = view.findViewById(R.id.list_image);

            view.setTag(holder);
        }
        else holder = (ViewHolder)view.getTag();

        // Holds the message bound now, so a click reports the current item. It reads callback at
        // click time, so a later setCallback also applies.
        class RowClickListener implements View.OnClickListener
        {
            Message row;

            public RowClickListener(Message row)
            {
                this.row = row;
            }

            public void onClick(View v)
            {
                if (callback != null) callback.rowClicked(row);
            }
        }

        // A new listener on each bind replaces the one left from the row's earlier use.
        view.setOnClickListener(new RowClickListener(rowItem));

        String accepted = rowItem.getAccepted();

        // Reads as quantity, then " x ", then the translated error text, for example 3 x followed
        // by that text.
        holder.txtError.setText(rowItem.getErrorQty() + " x " + MainFunctions.getErrorMsgTranslated(rowItem.getErrorNum(), getContext()));
        holder.txtTime.setText(rowItem.getTime());
        holder.txtMachineName.setText(rowItem.getMachineNum() + " - " + rowItem.getMachineName());
        holder.txtAccepted.setText(String.valueOf(accepted));

        holder.imageView.setImageResource(rowItem.getImageId());

        // The time is green when the status equals Accepted, ignoring case, and red otherwise.
        if (rowItem.getStatus().equalsIgnoreCase("Accepted"))
            holder.txtTime.setTextColor(ContextCompat.getColor(context, R.color.holo_green_dark));
        else
            holder.txtTime.setTextColor(ContextCompat.getColor(context, R.color.holo_red_dark));

        return view;
    }

    public Filter getFilter()
    {
        return myFilter;
    }

    /**
     * Ids are positions in the shown list, so the same message can get a new id after filtering.
     */
    public long getItemId(int position) { return position; }

    public interface RowClickAdapterCallback
    {
        void rowClicked(Message message);
    }

    private class ViewHolder
    {
        TextView txtAccepted;
        ImageView imageView;
        TextView txtError;
        TextView txtMachineName;
        TextView txtTime;
    }
}
