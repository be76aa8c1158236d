/*
 * Lists the HEP entries held by PatientService, showing each one's name, reps, sets and hold, and
 * opens the edit screen for a tapped one. This adapter keeps no entries of its own. The
 * constructor takes only a row count and binds to the service, and both rows and clicks fetch
 * entries by index from the service. Rows stay unfilled until onServiceConnected redraws them, and
 * removeHEP keeps the count and the service's list in step.
 */
package com.obbetec.snapchat.adapter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbetec.snapchat.PatientService;
import com.obbetec.snapchat.R;
import com.obbetec.snapchat.view.EditHepView;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileAdapter extends RecyclerView.Adapter<ProfileAdapter.NumberViewHolder> {

    private static final String TAG = ConversationAdapter.class.getSimpleName();

    /**
     * Supplied by the caller, not read from the service, so it has to match the length of the
     * service's HEP list; removeHEP lowers it by one.
     */
    private int mNumberItems;
    boolean isBound = false;
    PatientService patientService;

    final private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            PatientService.MyBinder myBinder = (PatientService.MyBinder) service;
            patientService = myBinder.getService();
            isBound = true;

            Log.d(TAG, "PatientList onServiceConnected: ");
            // bind skips every row until this point, so the whole list is redrawn once the service
            // is usable.
            notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            patientService = null;
            isBound = false;
        }

    };

    final private ListItemClickListener mOnClickListener;
    private static int viewHolderCount;

    public interface ListItemClickListener {
        void onListItemClick(int clickedItemIndex, View view);
    }

    public ProfileAdapter(int numberOfItems, final Context context) {

        mNumberItems = numberOfItems;

        Intent intent = new Intent(context, PatientService.class);
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        mOnClickListener = new ListItemClickListener() {
            @Override
            public void onListItemClick(int clickedItemIndex, View view) {
                Log.i(TAG, "onClick: " + clickedItemIndex);
                // Uses the tapped view's context, which shadows the constructor's context
                // parameter.
                Context context = view.getContext();
                Class destinationActivity = EditHepView.class;
                Intent startChildActivityIntent = new Intent(context, destinationActivity);
                // Needs the service to be connected: patientService is null until
                // onServiceConnected runs and again after a disconnect. The entry is sent as a
                // JSON string under exercise.
                startChildActivityIntent.putExtra("exercise", patientService.getHepByIndex(clickedItemIndex).toString());
                context.startActivity(startChildActivityIntent);


            }
        };
        viewHolderCount = 0;

    }

    /**
     * The list has let go of this adapter, when it is replaced or its screen closes, so the binding
     * made in the constructor is released here, once, and not on each row tap.
     */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        recyclerView.getContext().unbindService(serviceConnection);
    }

    /**
     * The count drops before notifyItemRemoved so RecyclerView sees the new size, and both service
     * calls use the same index. Removing position 1 of 3 leaves 2 rows, with the old index 2 now
     * at 1.
     */
    public void removeHEP(int position) {
        mNumberItems--;
        patientService.deleteHep(position);
        patientService.getHepList().remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public NumberViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        Context context = (viewGroup.getContext());
        int layoutIdForListItem = R.layout.list_item_profile;
        LayoutInflater inflater = LayoutInflater.from(context);
        boolean shouldAttachToParentImmediately = false;

        View view = inflater.inflate(layoutIdForListItem, viewGroup, shouldAttachToParentImmediately);
        NumberViewHolder viewHolder = new NumberViewHolder(view);

        Log.i(TAG, "INFLATE VIEWHOLDER " + viewHolderCount);
        viewHolderCount++;
        Log.d(TAG, "onCreateViewHolder: number of ViewHolders created: "
                + viewHolderCount);
        return viewHolder;

    }

    @Override
    public void onBindViewHolder(ProfileAdapter.NumberViewHolder holder, int position) {
        Log.d(TAG, "#" + position);
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        return mNumberItems;
    }

    class NumberViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView listItemNumberView;
        TextView viewHolderIndex;
        TextView mName;
        ImageView mEnoji;
        TextView mLastActive;
        ImageView mIcon;
        TextView mReps;
        TextView mSets;
        TextView mHold;

        public NumberViewHolder(View itemView) {

            super(itemView);

            mName = itemView.findViewById(R.id.current_hep_name);
            mReps = itemView.findViewById(R.id.profileReps);
            mSets = itemView.findViewById(R.id.profileSets);
            mHold = itemView.findViewById(R.id.profileHold);

            itemView.setOnClickListener(this);

        }

        void bind(int listIndex) {

            if (isBound) {
                // Fields are read from the entry's document object in order; if Reps is missing,
                // Name has already been set and the remaining texts keep their previous values.
                JSONObject hep = patientService.getHepByIndex(listIndex);
                try {
                    mName.setText(hep.getJSONObject("document").getString("Name"));
                    mReps.setText("Reps: " + hep.getJSONObject("document").getString("Reps"));
                    mSets.setText("Sets: " + hep.getJSONObject("document").getString("Sets"));
                    mHold.setText("Hold: " + hep.getJSONObject("document").getString("Hold"));
                } catch (JSONException e) {
                    Log.d(TAG, "bind: error" + e);
                }
            }
        }

        @Override
        public void onClick(View v) {

            // getHepByIndex is called with the live adapter position, so the lookup tracks
            // removals made by removeHEP.
            int clickedPosition = getAdapterPosition();
            mOnClickListener.onListItemClick(clickedPosition, v);

        }
    }

}
