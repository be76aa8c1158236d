/*
 * Lists a patient's HEP entries held by a PatientService. Each row shows the entry's Name, Reps,
 * Sets and Hold from its "document" object. This adapter keeps no array of its own: the count
 * comes from the caller, and every bind, click and removal goes to the service by index.
 * mNumberItems therefore has to match the service's list. Tapping a row opens EditHepView with
 * that entry's JSON text.
 */
package com.valtevia.healthsnaps.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtevia.healthsnaps.PatientService;
import com.valtevia.healthsnaps.R;
import com.valtevia.healthsnaps.view.EditHepView;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileAdapter extends RecyclerView.Adapter<ProfileAdapter.NumberViewHolder>{

    private static final String TAG = ConversationAdapter.class.getSimpleName();

    /**
     * Given by the caller and changed only by removeHEP; the service's list is never consulted for
     * the count.
     */
    private int mNumberItems;

    Context mContext;

    /**
     * Package-private and set once. Every bind and click reads through it, so it must be non-null
     * while the list is shown.
     */
    PatientService patientService;

    public ProfileAdapter(int numberOfItems, Context context, Activity activity, PatientService service){
        mNumberItems = numberOfItems;
        mContext = context;
        patientService = service;

        mOnClickListener = new ListItemClickListener(){
            @Override
            public void onListItemClick(int clickedItemIndex, View v) {
                Log.i(TAG, "onClick: " + clickedItemIndex);
                Context context = v.getContext();

                Class destinationActivity = EditHepView.class;
                Intent startChildActivityIntent =
                        new Intent(context, destinationActivity);
                // The entry is fetched from the service at tap time by position and sent as its
                // toString() text.
                startChildActivityIntent.putExtra("exercise", patientService.getHepByIndex(clickedItemIndex).toString());
                context.startActivity(startChildActivityIntent);
            }
        };

        // viewHolderCount is static and shared by every ProfileAdapter. Each constructor resets
        // it, and it only feeds the log lines.
        viewHolderCount = 0;
    }

    public void removeHEP(int position) {
        // The count drops and both service calls run before notifyItemRemoved, so the count
        // RecyclerView reads afterwards already reflects the removal.
        mNumberItems--;
        patientService.deleteHep(position);
        patientService.getHepList().remove(position);
        notifyItemRemoved(position);
    }

    final private ListItemClickListener mOnClickListener;
    private static int viewHolderCount;

    public interface ListItemClickListener{
        void onListItemClick(int clickedItemIndex,View v);
    }

    @Override
    public NumberViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        Context context = viewGroup.getContext();
        int layoutIdForListItem = R.layout.list_item_profile;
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
        TextView mName;
        TextView mReps;
        TextView mSets;
        TextView mHold;
        TextView mLastActive;

        ImageView mEnoji;
        ImageView mIcon;
        public NumberViewHolder(View itemView) {
            super(itemView);
            // Reps, Sets and Hold go to separate text views. The other view fields stay null.
            mName = itemView.findViewById(R.id.current_hep_name);
            mReps = itemView.findViewById(R.id.profileReps);
            mSets = itemView.findViewById(R.id.profileSets);
            mHold = itemView.findViewById(R.id.profileHold);
            itemView.setOnClickListener(this);
        }

        void bind(int listIndex) {
            JSONObject hep = patientService.getHepByIndex(listIndex);
            // The four views are looked up again on every bind, so binding does not rely on the
            // fields cached in the constructor.
            mName = itemView.findViewById(R.id.current_hep_name);
            mReps = itemView.findViewById(R.id.profileReps);
            mSets = itemView.findViewById(R.id.profileSets);
            mHold = itemView.findViewById(R.id.profileHold);

            try{
                // Every value is read as a string. If one lookup throws, the views set before it
                // keep their new text, and the rest keep whatever the recycled row last showed.
                mName.setText(hep.getJSONObject("document").getString("Name"));
                mReps.setText("Reps: " + hep.getJSONObject("document").getString("Reps"));
                mSets.setText("Sets: " + hep.getJSONObject("document").getString("Sets"));
                mHold.setText("Hold: " + hep.getJSONObject("document").getString("Hold"));
            }catch(JSONException e){
                Log.d(TAG, "bind: error" + e);
            }
        }

        @Override
        public void onClick(View v) {
            int clickedPosition = getAdapterPosition();
            // NO_POSITION (-1) while the row is being removed or laid out.
            if (clickedPosition != RecyclerView.NO_POSITION) {
                mOnClickListener.onListItemClick(clickedPosition,v);
            }
        }
    }
}
