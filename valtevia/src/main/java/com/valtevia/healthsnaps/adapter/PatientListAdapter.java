/*
 * Lists patients in a RecyclerView, one row per patient object in a JSONArray. Each row shows the
 * full name and the whole days since "LastActive", both read from the patient's "document" object.
 * Binding and clicks index patientList directly, with mNumberItems as the count, and filterList
 * swaps both before redrawing. Tapping a row opens PatientProfileView with the patient's JSON text
 * and first name.
 */
package com.valtevia.healthsnaps.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtevia.healthsnaps.R;
import com.valtevia.healthsnaps.view.PatientProfileView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatientListAdapter extends RecyclerView.Adapter<PatientListAdapter.NumberViewHolder>{

    private static final String TAG = ConversationAdapter.class.getSimpleName();

    private int mNumberItems;

    /**
     * Public, and replaced as a whole by filterList. The click listener reads this field when
     * tapped, so clicks follow the filtered array.
     */
    public JSONArray patientList;

    public PatientListAdapter(JSONArray patients, Context context){
        patientList = patients;
        mNumberItems = patients.length();

        mOnClickListener = new ListItemClickListener(){
            @Override
            public void onListItemClick(int clickedItemIndex, View v) {

                try{
                    JSONObject patient = patientList.getJSONObject(clickedItemIndex);

                    // The PatientID value is fetched and discarded. A patient without it still
                    // throws JSONException, which is only logged, so the tap opens nothing.
                    patient.getJSONObject("document").getString("PatientID");
                    String name = patient.getJSONObject("document").getString("FirstName");
                    // The activity is started from the tapped view's context, not from the
                    // constructor's context.
                    Context context = v.getContext();
                    Class destinationActivity = PatientProfileView.class;
                    Intent startChildActivityIntent =
                            new Intent(context, destinationActivity);
                    // The patient object is passed as JSON text, because Intent extras cannot hold
                    // a JSONObject.
                    startChildActivityIntent.putExtra("patient", patient.toString());
                    startChildActivityIntent.putExtra("name", name);
                    context.startActivity(startChildActivityIntent);
                }catch(JSONException e){
                    Log.d(TAG, "bind: error" + e);
                }


            }
        };

        // viewHolderCount is static and shared by every PatientListAdapter. Each constructor
        // resets it, and it only feeds the log lines.
        viewHolderCount = 0;

    }

    private final ListItemClickListener mOnClickListener;
    private static int viewHolderCount;

    public interface ListItemClickListener{
        void onListItemClick(int clickedItemIndex,View v);
    }

    @Override
    public NumberViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        Context context = viewGroup.getContext();
        int layoutIdForListItem = R.layout.list_item_patient;
        LayoutInflater inflater = LayoutInflater.from(context);
        boolean shouldAttachToParentImmediately = false;
        // decoupling view and layout
        View view = inflater.inflate(layoutIdForListItem, viewGroup, shouldAttachToParentImmediately);
        NumberViewHolder viewHolder = new NumberViewHolder(view);

        // test if recycling and viewHolder reuse working
        Log.i(TAG, "INFLATE VIEWHOLDER " + viewHolderCount);
        viewHolderCount++;
        Log.d(TAG, "onCreateViewHolder: number of ViewHolders created: "
                + viewHolderCount);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(NumberViewHolder holder, int position) {

        // test whether the onBindViewHolder is getting called
        Log.d(TAG,"#" +position);
        holder.bind(position);
    }


    // the getItemCoutn method helps determine how many items we want
    // display to our screne. the whole purpose of adapter is to bridge
    // information between your data source to our recycler view.
    @Override
    public int getItemCount() {
        return mNumberItems;
    }

    // With ViewHolder, we can cache the views we inflated. Each ViewHolder
    // instance in view
    class NumberViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        TextView listItemNumberView;
        TextView viewHolderIndex;
        TextView listItemName;
        TextView listItemLastActive;

        public NumberViewHolder(View itemView) {
            super(itemView);
            listItemName = itemView.findViewById(R.id.patient_name);
            // Only the name and last-active views are looked up; the other view fields stay null.
            listItemLastActive = itemView.findViewById(R.id.patient_last_active);

            itemView.setOnClickListener(this);
        }

        void bind(int listIndex) {
            try {
                // A new formatter is built on every bind. It parses in the device's default time
                // zone, so d1 is local midnight of the stored day.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

                JSONObject patient = patientList.getJSONObject(listIndex);
                String dateStart = patient.getJSONObject("document").getString("LastActive");

                // parse reads only as much text as the pattern needs, so anything after the day is
                // ignored. Text that does not begin with a date throws ParseException.
                Date d1 = format.parse(dateStart);
                Date d2 = new Date();



                // Integer division truncates: 62 hours after LastActive's midnight gives
                // 223,200,000 / 86,400,000 = 2. A future date gives 0 or a negative number.
                long diffDays = (d2.getTime() - d1.getTime())/DateUtils.DAY_IN_MILLIS;
                String name = patient.getJSONObject("document").getString("FirstName") + " " + patient.getJSONObject("document").getString("LastName");

                String lastActiveText = "Last Active " + diffDays + " days ago";

                listItemName.setText(name);
                listItemLastActive.setText(lastActiveText);
            } catch (Exception e){
                Log.d(TAG, "bind: error" + e);
                // A recycled row would otherwise keep the previous patient's texts.
                listItemName.setText("");
                listItemLastActive.setText("");
            }
        }

        @Override
        public void onClick(View v) {
            // A NO_POSITION (-1) result makes getJSONObject throw JSONException in the listener,
            // which logs it and opens nothing.
            int clickedPosition = getAdapterPosition();
            mOnClickListener.onListItemClick(clickedPosition,v);
        }
    }

    public void filterList(JSONArray filterdNames) {

        // Swaps the array and count together, then rebinds every visible row without animation.
        patientList = filterdNames;
        mNumberItems = filterdNames.length();
        notifyDataSetChanged();
    }
}
