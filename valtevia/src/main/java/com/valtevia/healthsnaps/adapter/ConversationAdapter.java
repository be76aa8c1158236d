/*
 * Shows patient conversations in a RecyclerView, one row per patient object in a JSONArray, with
 * the patient's fields nested under a "document" object. Rows bind and clicks resolve by position
 * into patientList, with mNumberItems as the row count, so filterList replaces both before
 * redrawing. Each row shows the patient's full name and an icon chosen from two message counters.
 * Tapping a row opens MessagingView with the patient's ID and the whole patient object as JSON
 * text.
 */
package com.valtevia.healthsnaps.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtevia.healthsnaps.R;
import com.valtevia.healthsnaps.view.MessagingView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationAdapter extends RecyclerView.Adapter<ConversationAdapter.NumberViewHolder>{

    private static final String TAG = ConversationAdapter.class.getSimpleName();

    /**
     * Row count returned by getItemCount. The constructor and filterList keep it equal to
     * patientList.length(), since bind and the click listener index patientList directly.
     */
    private int mNumberItems;

    /**
     * Public, and replaced as a whole by filterList. The click listener reads this field at tap
     * time, so a tap after filtering resolves against the filtered array.
     */
    public JSONArray patientList;

    public ConversationAdapter(JSONArray patients, Context context){
        patientList = patients;
        mNumberItems = patients.length();

        // The listener is built here rather than passed in, because it needs the constructor's
        // Context to start the activity.
        mOnClickListener = new ListItemClickListener(){
            @Override
            public void onListItemClick(int clickedItemIndex, View v) {
                try{
                    JSONObject patient = patientList.getJSONObject(clickedItemIndex);
                    // A missing "document" object or "PatientID" string throws JSONException. The
                    // exception is only logged, so the tap then opens nothing.
                    String patientID = patient.getJSONObject("document").getString("PatientID");
                    Class destinationActivity = MessagingView.class;
                    Intent startChildActivityIntent =
                            new Intent(context, destinationActivity);
                    startChildActivityIntent.putExtra("patientID", patientID);
                    // The patient object travels as its JSON text, because Intent extras cannot
                    // hold a JSONObject; the receiving screen has to parse it back.
                    startChildActivityIntent.putExtra("patient", patient.toString());
                    context.startActivity(startChildActivityIntent);
                }catch(JSONException e){
                    Log.d(TAG, "bind: error" + e);
                }
            }
        };

        viewHolderCount = 0;
    }

    private final ListItemClickListener mOnClickListener;
    /**
     * Static, so every instance of this adapter shares one counter. Each constructor resets it to
     * zero, and it only feeds the log lines in onCreateViewHolder.
     */
    private static int viewHolderCount;

    /**
     * Row-to-adapter callback. It receives the row's adapter position and the tapped view.
     */
    public interface ListItemClickListener{
        void onListItemClick(int clickedItemIndex,View v);
    }

    @Override
    public NumberViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        Context context = viewGroup.getContext();
        int layoutIdForListItem = R.layout.list_item_conversation;
        LayoutInflater inflater = LayoutInflater.from(context);
        // The parent is passed so the row gets the parent's layout params. The row is not attached
        // because RecyclerView adds it itself, and that add would fail if the view already had a
        // parent.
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

    /**
     * Every position is its own view type, so RecyclerView reuses a holder only for the row at the
     * same position. onCreateViewHolder ignores the viewType argument.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }


    // With ViewHolder, we can cache the views we inflated. Each ViewHolder
    // instance in view
    class NumberViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        TextView listItemNumberView;
        TextView viewHolderIndex;
        TextView mName;
        TextView mLastActive;
        ImageView mEnoji;
        ImageView mIcon;


        public NumberViewHolder(View itemView) {
            super(itemView);

            // Only the name and icon views are looked up; the other view fields stay null.
            mName = itemView.findViewById(R.id.chat_name);
            mIcon = itemView.findViewById(R.id.chat_icon);

            itemView.setOnClickListener(this);
        }

        void bind(int listIndex) {
            try{
                JSONObject patient = patientList.getJSONObject(listIndex);
                mName.setText(patient.getJSONObject("document").getString("FirstName") + " " + patient.getJSONObject("document").getString("LastName"));

                // The therapist counter takes precedence. For example, MessagesForTherapist 0 and
                // MessagesForPatient 3 gives the blue arrow, and both counters 0 or absent gives
                // the opened icon. has() keeps getInt from throwing on an absent key, but a
                // non-numeric value still throws and lands in the catch.
                if(patient.getJSONObject("document").has("MessagesForTherapist")
                        && patient.getJSONObject("document").getInt("MessagesForTherapist") > 0){
                    mIcon.setImageResource(R.drawable.orange_square_unopened);
                }else if(patient.getJSONObject("document").has("MessagesForPatient")
                        && patient.getJSONObject("document").getInt("MessagesForPatient") > 0){
                    mIcon.setImageResource(R.drawable.blue_arrow_unopened);
                }else{
                    mIcon.setImageResource(R.drawable.opened_icon);
                }

            }catch(JSONException e){
                Log.d(TAG, "bind: error" + e);
                // A recycled row would otherwise keep the previous patient's name and icon.
                mName.setText("");
                mIcon.setImageResource(R.drawable.opened_icon);
            }
        }

        @Override
        public void onClick(View v) {
            // During a layout change this can be NO_POSITION (-1). It is passed on unchecked,
            // getJSONObject(-1) throws JSONException, and the listener only logs it.
            int clickedPosition = getAdapterPosition();
            mOnClickListener.onListItemClick(clickedPosition,v);
        }
    }

    public void filterList(JSONArray filterdNames) {

        // The caller's array becomes the backing data for binding and clicks. notifyDataSetChanged
        // then rebinds every visible row without item animations.
        patientList = filterdNames;
        mNumberItems = filterdNames.length();
        notifyDataSetChanged();
    }
}
