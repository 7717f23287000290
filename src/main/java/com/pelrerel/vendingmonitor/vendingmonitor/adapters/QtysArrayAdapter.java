/*
 * Shows per-machine quantity rows in a list, built the same way as the message adapter.
 * filteredData feeds getCount, getItem and getView, and originalData holds the list given to the
 * constructor. The filter parses a JSON constraint, copies all of originalData into a new shown
 * list, and publishes it, so a filter run reloads every row. Each row shows payment time, machine,
 * days and HTML product text, with the machine name coloured by the alert flag. Clicks go to the
 * callback set through setCallback.
 */
package com.pelrerel.vendingmonitor.vendingmonitor.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.pelrerel.vendingmonitor.vendingmonitor.R;
import com.pelrerel.vendingmonitor.vendingmonitor.models.QtyRow;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class QtysArrayAdapter extends ArrayAdapter<QtyRow> implements Filterable
{
    private RowClickAdapterCallback callback;

    private ArrayList<QtyRow> originalData = null;
    private ArrayList<QtyRow> filteredData = null;
    private Filter myFilter = new Filter()
    {
        // The constraint is parsed but every row is kept
        protected FilterResults performFiltering(CharSequence constraint)
        {
            FilterResults results;

            Log.w("performFiltering:", constraint.toString());

            try
            {
                JSONObject filter = new JSONObject(constraint.toString());

                if (filter.has("machine") && !filter.getString("machine").equalsIgnoreCase(context.getString(R.string.filter_all_machines)))
                {
                    filter.getString("machine");
                }

                if (filter.has("error") && !filter.getString("error").equalsIgnoreCase(context.getString(R.string.filter_all_errors)))
                {
                    filter.getString("error");
                }

            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            ArrayList<QtyRow> list = originalData;
            results = new FilterResults();
            ArrayList<QtyRow> fList = new ArrayList<>();

            // A null originalData leaves values null and count 0, so the shown list becomes null
            // and getCount reports 0.
            if (list != null)
            {
                int count = list.size();
                for (int i = 0; i < count; i++)
                {
                    QtyRow qtyRow = list.get(i);

                    // Every row is copied in order into a fresh list, so filteredData does not
                    // share a list object with originalData after a filter run.
                    fList.add(qtyRow);
                }
                results.values = fList;
                results.count = fList.size();
            }

            return results;
        }


        protected void publishResults(CharSequence constraint, FilterResults results)
        {
            // Runs on the UI thread; the copied list replaces the shown one.
            filteredData = (ArrayList<QtyRow>) results.values;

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

    public QtysArrayAdapter(Context context, int resource, List<QtyRow> objects)
    {
        super(context, resource, objects);

        this.context = context;
        // The shown list starts empty, so no rows are displayed until add is called or the filter
        // runs.
        filteredData = new ArrayList<>();
        // objects must be an ArrayList because it is kept here through a cast.
        originalData = (ArrayList<QtyRow>) objects;
    }

    /**
     * Appends to both the base adapter and the shown list, so the row appears at once.
     */
    public void add(QtyRow qtyRow)
    {
        super.add(qtyRow);

        // After a filter run with a null originalData the shown list is null, and then only the
        // base adapter gets the row.
        if (filteredData == null) return;

        filteredData.add(qtyRow);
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
        // Counts shown rows only.
        return filteredData == null ? 0 : filteredData.size();
    }

    public QtyRow getItem(int position)
    {
        // The position indexes the shown list and must be below getCount.
        return filteredData.get(position);
    }

    public void setCallback(RowClickAdapterCallback callback)
    {
        this.callback = callback;
    }

    public View getView(int position, View view, ViewGroup parent)
    {
        QtyRow rowItem = getItem(position);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final ViewHolder holder;

        // Only a newly inflated row does the view lookups; a recycled row reuses the ViewHolder
        // kept in its tag.
        if (view == null)
        {
            view = layoutInflater.inflate(R.layout.qtys_row, null);

            holder = new ViewHolder();
            holder.txtMachineName   = view.findViewById(R.id.machine_name);
            holder.txtProducts      = view.findViewById(R.id.products);
            holder.txtDays          = view.findViewById(R.id.days);
            holder.txtTime          = view.findViewById(R.id.time);

            view.setTag(holder);
        }
        else holder = (ViewHolder)view.getTag();

        // Holds the row bound now and reads callback at click time, so a recycled view reports its
        // current row and a later setCallback applies.
        class RowClickListener implements View.OnClickListener
        {
            QtyRow row;

            public RowClickListener(QtyRow row)
            {
                this.row = row;
            }

            public void onClick(View v)
            {
                if (callback != null) callback.rowClicked(row);
            }
        }

        view.setOnClickListener(new RowClickListener(rowItem));

        holder.txtTime.setText(rowItem.getPaymentDateTime());
        holder.txtMachineName.setText(rowItem.getMachineNum() + " - " + rowItem.getMachineName());
        holder.txtDays.setText(rowItem.getDays());
        // Product text is parsed as HTML and set as spannable, so markup from getProductsText
        // shows as styled text.
        holder.txtProducts.setText(Html.fromHtml(rowItem.getProductsText()), TextView.BufferType.SPANNABLE);

        // The machine name is red when the alert equals true, ignoring case, and green otherwise.
        if (rowItem.getAlert().equalsIgnoreCase("true"))
            holder.txtMachineName.setTextColor(ContextCompat.getColor(context, R.color.holo_red_dark));
        else
            holder.txtMachineName.setTextColor(ContextCompat.getColor(context, R.color.holo_green_dark));

        return view;
    }

    public Filter getFilter()
    {
        return myFilter;
    }

    /**
     * Ids are positions in the shown list.
     */
    public long getItemId(int position) { return position; }

    public interface RowClickAdapterCallback
    {
        void rowClicked(QtyRow qtyRow);
    }

    private class ViewHolder
    {
        TextView txtMachineName;
        TextView txtProducts;
        TextView txtTime;
        TextView txtDays;
    }
}
