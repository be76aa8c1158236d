/*
 * Shows one row per patient from a JSON array, with the patient's full name and an icon chosen
 * from two message counters, and opens the messaging screen for a tapped patient. The constructor
 * stores the array and builds the click handler. Each row's holder forwards taps to that handler,
 * and filterList swaps in a new array and redraws the list. Binding and clicks both index into the
 * current patientList field, and mNumberItems must equal its length, so the two always change
 * together.
 */
package com.obbetec.snapchat.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbetec.snapchat.R;
import com.obbetec.snapchat.view.MessagingView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationAdapter extends RecyclerView.Adapter<ConversationAdapter.NumberViewHolder> {

    private static final String TAG = ConversationAdapter.class.getSimpleName();

    /**
     * Cached length of patientList that getItemCount returns, so it has to be reset whenever the
     * array is replaced.
     */
    private int mNumberItems;
    public JSONArray patientList;

    final private ListItemClickListener mOnClickListener;
    /**
     * Static, so it is shared by every instance of this adapter; each constructor resets it, and
     * it only feeds the log lines in onCreateViewHolder.
     */
    private static int viewHolderCount;
    public interface ListItemClickListener {
        void onListItemClick(int clickedItemIndex, View view);
    }

    public ConversationAdapter(JSONArray patients, final Context context) {

        this.patientList = patients;
        mNumberItems = patientList.length();
        // The handler reads the patientList field at tap time, not the constructor argument, so
        // after filterList a tap on row 0 opens the first patient of the filtered array.
        mOnClickListener = new ListItemClickListener() {
            @Override
            public void onListItemClick(int clickedItemIndex, View view) {
                try {
                    JSONObject patient = patientList.getJSONObject(clickedItemIndex);

                    // Each entry must hold a document object with a PatientID; if either is
                    // missing the JSONException is logged and no screen opens. The ID goes in as
                    // its own extra and the whole entry as a JSON string.
                    String patientID = patient.getJSONObject("document").getString("PatientID");
                    Class destinationActivity = MessagingView.class;
                    Intent startChildActivityIntent = new Intent(context, destinationActivity);
                    startChildActivityIntent.putExtra("patientID", patientID);
                    startChildActivityIntent.putExtra("patient", patient.toString());
                    context.startActivity(startChildActivityIntent);
                } catch (JSONException e) {
                    Log.d(TAG, "bind: error" + e);
                }
            }
        };
        viewHolderCount = 0;

    }

    @Override
    public ConversationAdapter.NumberViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        Context context = (viewGroup.getContext());
        int layoutIdForListItem = R.layout.list_item_conversation;
        LayoutInflater inflater = LayoutInflater.from(context);
        boolean shouldAttachToParentImmediately = false;

        View view = inflater.inflate(layoutIdForListItem, viewGroup, shouldAttachToParentImmediately);
        NumberViewHolder viewHolder = new NumberViewHolder(view);

        Log.i(TAG,"INFLATE VIEWHOLDER " + viewHolderCount);
        viewHolderCount++;
        Log.d(TAG, "onCreateViewHolder: number of ViewHolders created: "
                + viewHolderCount);
        return viewHolder;

    }

    @Override
    public void onBindViewHolder(ConversationAdapter.NumberViewHolder holder, int position) {
        Log.d(TAG, "#" + position);
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        return mNumberItems;
    }

    /**
     * Each position is its own view type, so RecyclerView reuses a holder only for the same row
     * index, and a new holder is inflated for each distinct position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Takes the new array by reference without copying it, then redraws every row; click lookups
     * follow the new array too.
     */
    public void filterList(JSONArray filterdNames) {
        this.patientList = filterdNames;
        this.mNumberItems = filterdNames.length();
        notifyDataSetChanged();
    }

    class NumberViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView listItemNumberView;
        TextView viewHolderIndex;
        TextView mName;
        ImageView mEnoji;
        TextView mLastActive;
        ImageView mIcon;

        public NumberViewHolder(View itemView) {

            super(itemView);
            mName = itemView.findViewById(R.id.chat_name);
            mIcon = itemView.findViewById(R.id.chat_icon);


            // The holder handles its own taps and passes its adapter position on to the adapter's
            // shared handler.
            itemView.setOnClickListener(this);

        }

        void bind(int listIndex) {

            try {
                JSONObject patient = patientList.getJSONObject(listIndex);
                mName.setText(patient.getJSONObject("document").getString("FirstName") + " " + patient.getJSONObject("document").getString("LastName"));
                // The therapist-side count takes priority: MessagesForTherapist 2 with
                // MessagesForPatient 5 shows the orange square, 0 and 1 shows the blue arrow, and
                // missing or zero counts show the opened icon.
                if(patient.getJSONObject("document").has("MessagesForTherapist") && patient.getJSONObject("document").getInt("MessagesForTherapist") > 0) {
                    mIcon.setImageResource(R.drawable.orange_square_unopened);
                } else if(patient.getJSONObject("document").has("MessagesForPatient") && patient.getJSONObject("document").getInt("MessagesForPatient") > 0) {
                    mIcon.setImageResource(R.drawable.blue_arrow_unopened);
                } else {
                    mIcon.setImageResource(R.drawable.opened_icon);
                }
            } catch (JSONException e) {
                // For a malformed entry, any view not yet set keeps what the last binding put
                // there.
                Log.d(TAG, "bind: error" + e);
            }

        }

        @Override
        public void onClick(View v) {

            // getAdapterPosition accounts for pending inserts and removals, unlike the index
            // captured at bind time.
            int clickedPosition = getAdapterPosition();
            mOnClickListener.onListItemClick(clickedPosition, v);

        }
    }

}
