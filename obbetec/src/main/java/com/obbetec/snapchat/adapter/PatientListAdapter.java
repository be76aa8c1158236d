/*
 * Turns a JSON array of patients into rows showing the full name and a "Last Active N days ago"
 * line, and opens a profile screen when a row is tapped. The adapter holds the array and a cached
 * count, and filterList swaps both together before a full refresh. Each holder binds by index into
 * whichever array is current. A click forwards the holder's adapter position to a listener built
 * in the constructor, which reads the array at click time and sends the patient JSON and first
 * name as extras. Binding needs FirstName, LastName and LastActive under "document"; opening also
 * needs PatientID.
 */
package com.obbetec.snapchat.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obbetec.snapchat.R;
import com.obbetec.snapchat.view.PatientProfileView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists patients with name and days since last activity; tapping opens PatientProfileView.
 */
public class PatientListAdapter extends RecyclerView.Adapter<PatientListAdapter.NumberViewHolder> {

    /**
     * Uses ConversationAdapter's class name, so this adapter logs under that tag.
     */
    private static final String TAG = ConversationAdapter.class.getSimpleName();

    /**
     * getItemCount returns this cached length rather than the array's, so it must change whenever
     * patientList is replaced.
     */
    private int mNumberItems;
    /**
     * Public, so outside code can reassign it; doing so directly skips the count update that
     * filterList performs.
     */
    public JSONArray patientList;

    final private ListItemClickListener mOnClickListener;
    /**
     * Static, so it is shared by all instances and reset to 0 by each constructor; only the log
     * lines read it.
     */
    private static int viewHolderCount;
    public interface ListItemClickListener {
        void onListItemClick(int clickedItemIndex, View view);
    }

    public PatientListAdapter(JSONArray patients, final Context context) {

        this.patientList = patients;
        mNumberItems = patientList.length();
        mOnClickListener = new ListItemClickListener() {
            @Override
            public void onListItemClick(int clickedItemIndex, View view) {
                try {
                    // An index of -1 or past the end throws JSONException here, which is logged,
                    // and no activity starts.
                    JSONObject patient = patientList.getJSONObject(clickedItemIndex);

                    // The result is discarded, but the lookup still throws if PatientID is
                    // missing, so such a patient never opens.
                    patient.getJSONObject("document").getString("PatientID");
                    String name = patient.getJSONObject("document").getString("FirstName");
                    // Starts the activity from the clicked view's context, which shadows the
                    // constructor's context.
                    Context context = view.getContext();
                    Class destinationActivity = PatientProfileView.class;
                    Intent startChildActivityIntent = new Intent(context, destinationActivity);
                    startChildActivityIntent.putExtra("patient", patient.toString());
                    // Only the first name travels as "name"; the full record is in "patient".
                    startChildActivityIntent.putExtra("name", name);
                    context.startActivity(startChildActivityIntent);
                } catch (JSONException e) {
                    Log.d(TAG, "bind: error" + e);
                }
            }
        };
        viewHolderCount = 0;

    }

    @Override
    public PatientListAdapter.NumberViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        Context context = (viewGroup.getContext());
        // Every position inflates this one layout, so holders are recycled across patients, which
        // is why bind clears the texts on error.
        int layoutIdForListItem = R.layout.list_item_patient;
        LayoutInflater inflater = LayoutInflater.from(context);
        boolean shouldAttachToParentImmediately = false;

        View view = inflater.inflate(layoutIdForListItem, viewGroup, shouldAttachToParentImmediately);
        NumberViewHolder viewHolder = new NumberViewHolder(view);

        Log.i(TAG,"INFLATE VIEWHOLDER " + viewHolderCount);
        // Incremented between the two logs, so the first shows the count before this holder and
        // the second the count after.
        viewHolderCount++;
        Log.d(TAG, "onCreateViewHolder: number of ViewHolders created: "
                + viewHolderCount);
        return viewHolder;

    }

    @Override
    public void onBindViewHolder(PatientListAdapter.NumberViewHolder holder, int position) {
        Log.d(TAG, "#" + position);
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        return mNumberItems;
    }

    /**
     * The click listener reads patientList at click time, so indexes refer to the filtered array.
     */
    public void filterList(JSONArray names) {
        patientList = names;
        mNumberItems = names.length();
        // A full refresh, since the old and new arrays are not compared item by item.
        notifyDataSetChanged();
    }

    class NumberViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView listItemNumberView;
        TextView viewHolderIndex;
        TextView listItemName;
        TextView listItemLastActive;

        public NumberViewHolder(View itemView) {

            super(itemView);

            listItemName = itemView.findViewById(R.id.patient_name);
            listItemLastActive = itemView.findViewById(R.id.patient_last_active);

            itemView.setOnClickListener(this);

        }

        void bind(int listIndex) {

            // Parses only the date part, as midnight in the device's default time zone.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            try {
                JSONObject patient = patientList.getJSONObject(listIndex);
                // LastActive must begin with a yyyy-MM-dd date; parse reads from the start of the
                // string, so a trailing time is ignored.
                String dateStart = patient.getJSONObject("document").getString("LastActive");
                Date d1 = null;
                Date d2 = null;

                d1 = format.parse(dateStart);
                // The current time includes the hours since midnight, so a LastActive of today
                // gives 0 days, and of yesterday gives 1.
                d2 = new Date();

                // in milliseconds
                long diff = d2.getTime() - d1.getTime();

                // Integer division by the milliseconds of a day truncates: 1.9 days shows 1. A
                // LastActive date in the future gives a negative count.
                long diffDays = diff / DateUtils.DAY_IN_MILLIS;
                String name = patient.getJSONObject("document").getString("FirstName") + " " + patient.getJSONObject("document").getString("LastName");
                String lastActiveText = "Last Active " + diffDays + " days ago";
                listItemName.setText(name);
                listItemLastActive.setText(lastActiveText);

            } catch (Exception e) {
                // Catching Exception also covers the ParseException from an unparseable
                // LastActive.
                Log.d(TAG, "bind: error" + e);
                // A recycled row would otherwise keep the previous patient's texts.
                listItemName.setText("");
                listItemLastActive.setText("");
            }
        }

        @Override
        public void onClick(View v) {

            // May be NO_POSITION (-1) while an update is pending layout; the listener then fails
            // its lookup.
            int clickedPosition = getAdapterPosition();
            mOnClickListener.onListItemClick(clickedPosition, v);

        }
    }

}
