/*
 * Shows a chat thread as a list of bubbles, one per message object whose "Message" and "From"
 * fields are nested under "document". The constructor binds to PatientService. Until that
 * connection arrives, isBound is false and bind leaves rows untouched; onServiceConnected then
 * calls notifyDataSetChanged so all visible rows bind again. addMessageToList appends new
 * messages, and onDetachedFromRecyclerView releases the binding. A "therapist" message is drawn on
 * the right as "Me", and any other sender on the left with the patient's name.
 */
package com.valtevia.healthsnaps.adapter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtevia.healthsnaps.PatientService;
import com.valtevia.healthsnaps.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagingAdapter extends RecyclerView.Adapter<MessagingAdapter.NumberViewHolder>{

    private static final String TAG = ConversationAdapter.class.getSimpleName();

    private int mNumberItems;

    /**
     * Set from the binder on connect and cleared on disconnect. bind never reads it; it checks
     * only isBound.
     */
    PatientService patientService;

    private String patientName;

    /**
     * Used for colours in bind and for unbindService on detach. It is the same context that bound
     * the service in the constructor.
     */
    private Context mContext;

    private JSONArray messageList;

    /**
     * Only the two serviceConnection callbacks change this flag, and they run on the main thread,
     * as bind does.
     */
    boolean isBound = false;


    public MessagingAdapter(JSONArray items, Context context, String name){
        mNumberItems = items.length();
        mContext = context;
        messageList = items;
        patientName = name;

        Intent intent = new Intent(context, PatientService.class);

        // serviceConnection is already non-null here, because field initializers run before the
        // constructor body.
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        // Tapping a bubble only logs its position.
        mOnClickListener = new ListItemClickListener(){
            @Override
            public void onListItemClick(int clickedItemIndex, View v) {
                Log.i(TAG, "onClick: " + clickedItemIndex);
            }
        };

        viewHolderCount = 0;

    }

    public void addMessageToList(JSONObject newMessage){
        // messageList is the same array object the constructor received, so the caller's array
        // grows as well.
        messageList.put(newMessage);
        mNumberItems++;

        // The new row is the last index. For example, with 4 messages the count becomes 5 and row
        // 4 is announced as inserted.
        notifyItemInserted(mNumberItems - 1);
    }

    /**
     * The list has let go of this adapter, when it is replaced or its screen closes, so the binding
     * made in the constructor is released.
     */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        mContext.unbindService(serviceConnection);
    }

    final private ListItemClickListener mOnClickListener;
    private static int viewHolderCount;

    public interface ListItemClickListener{
        void onListItemClick(int clickedItemIndex,View v);
    }

    @Override
    public NumberViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        Context context = viewGroup.getContext();
        int layoutIdForListItem = R.layout.chatbubble;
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
        TextView mLastActive;
        View thisView;

        ImageView mEnoji;
        ImageView mIcon;

        TextView message;
        TextView name;


        public NumberViewHolder(View itemView) {
            super(itemView);
            // Kept so bind can look up the bubble layouts inside this row.
            thisView = itemView;
            message = itemView.findViewById(R.id.message_text);

            name = itemView.findViewById(R.id.name_text);

            itemView.setOnClickListener(this);

        }

        void bind(int listIndex) {
            View vi = thisView;
            // Before the service connects, a row is returned without binding. It may be blank or
            // still show a recycled bubble until onServiceConnected triggers a full rebind.
            if(isBound){
                String theMessage;
                String from;
                try{
                    JSONObject chatMessage = messageList.getJSONObject(listIndex);
                    theMessage = chatMessage.getJSONObject("document").getString("Message");
                    from = chatMessage.getJSONObject("document").getString("From");
                }catch(JSONException e){
                    Log.d(TAG, "bind: error" + e);
                    // On a malformed message both fields fall back to empty text. Since "" is not
                    // "therapist", the row draws as an empty bubble on the left with patient
                    // styling.
                    theMessage = "";
                    from = "";
                }

                LinearLayout layout = vi.findViewById(R.id.bubble_layout);
                LinearLayout parent_layout = vi.findViewById(R.id.bubble_layout_parent);

                // therapist messages sit on the right, patient messages on the left
                if(from.equals("therapist")){
                    layout.setBackgroundResource(R.drawable.rectangle_grey);
                    parent_layout.setGravity(Gravity.RIGHT);
                    // The 56-pixel padding on the opposite side keeps the bubble from spanning the
                    // full width; setPadding takes pixels, not dp. Both branches set every
                    // property, so a recycled holder carries nothing over from its previous side.
                    parent_layout.setPadding(0, 0, 56, 0);
                    name.setText("Me");
                    name.setTextColor(ContextCompat.getColor(mContext, R.color.hcBlue));
                    message.setText(theMessage);
                    message.setTextColor(Color.BLACK);
                }else{
                    layout.setBackgroundResource(R.drawable.rectangle_blue);
                    parent_layout.setGravity(Gravity.LEFT);
                    parent_layout.setPadding(56, 0, 0, 0);
                    name.setText(patientName);
                    name.setTextColor(ContextCompat.getColor(mContext, R.color.hcOrange));
                    message.setText(theMessage);
                    message.setTextColor(Color.WHITE);
                }
            }

        }

        @Override
        public void onClick(View v) {
            int clickedPosition = getAdapterPosition();
            mOnClickListener.onListItemClick(clickedPosition,v);
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast succeeds only when PatientService's onBind returns its MyBinder.
            PatientService.MyBinder binder = (PatientService.MyBinder) service;
            patientService = binder.getService();
            isBound = true;
            Log.d(TAG, "PatientList onServiceConnected: ");

            // Rebinds the rows that were skipped while isBound was false.
            notifyDataSetChanged();

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this when the service's process is lost, not on unbindService. Rows
            // bound after this stay untouched until the service reconnects.
            patientService = null;
            isBound = false;
        }
    };
}
