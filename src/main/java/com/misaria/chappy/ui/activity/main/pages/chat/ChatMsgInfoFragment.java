/*
 * Shows the details of one stored message: its media thumbnail, text, send time, and one row per
 * recipient acknowledgement with the sender's name, status and time. onCreate loads the message
 * named by the "mid" argument into mDbMessage. onCreateView and goBackPressed both read that
 * field, so it must be set before the view is built. When the message cannot be loaded, the page
 * heads to the conversation list and the view is left empty.
 */
package com.misaria.chappy.ui.activity.main.pages.chat;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.misaria.chappy.cache.LocalBitmapContainer;
import com.misaria.chappy.database.DB_Message;
import com.misaria.chappy.database.DB_MessageAckReceived;
import com.misaria.chappy.database.DB_MessageAckReceivedDao;
import com.misaria.chappy.database.DB_User;
import com.misaria.chappy.database.DB_UserDao;
import com.misaria.chappy.ui.activity.main.FRAGMENT_ENUM;
import com.misaria.chappy.ui.activity.main.pages.MyFragmentParent;
import com.misaria.chappy.util.ApplicationUtil;
import com.misaria.chappy.util.DBHelper;
import com.misaria.pub.R;

import java.util.List;

public class ChatMsgInfoFragment extends MyFragmentParent {

    private static final String TAG = "ChatMsgInfoFrag";
    private ImageView msg_thumbnail_imageView;
    private TextView msg_textview;
    private TextView send_time;

    /**
     * Set once in onCreate; null means the page is being left, and both onCreateView and
     * goBackPressed check it before use.
     */
    private DB_Message mDbMessage;

    /**
     * The arguments are expected to carry the message id under "mid".
     */
    public static ChatMsgInfoFragment newInstance(Bundle args){
        ChatMsgInfoFragment fragment=new ChatMsgInfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void goBackPressed() {

        // Back returns to the chat of the message's own conversation by passing its cid; without a
        // message the parent's default back handling runs.
        if(mDbMessage!=null) {
            Bundle bundle = new Bundle();
            bundle.putLong("cid", mDbMessage.getCid());
            mListener.navigateToFragment(FRAGMENT_ENUM.CHAT, bundle, true);
        }else{
            super.goBackPressed();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments or a stored message the page leaves for the conversation list, and
        // mDbMessage stays null.
        Bundle args=getArguments();
        if(args==null){
            goToConversations();
        }else {
            // A missing "mid" key reads as 0 here, since Bundle.getLong defaults to 0.
            long mid = args.getLong("mid");
            mDbMessage = DBHelper.getDaoSession().getDB_MessageDao().load(mid);
            // A message deleted meanwhile has no info to show either.
            if (mDbMessage == null) {
                goToConversations();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mListener.setNavigationIcon(android.R.drawable.ic_menu_revert);

        View rootView=inflater.inflate(R.layout.fragment_chat_msg_info,container,false);

        msg_thumbnail_imageView=(ImageView)rootView.findViewById(R.id.msg_thumbnail);
        msg_textview=(TextView)rootView.findViewById(R.id.msg);
        send_time=(TextView)rootView.findViewById(R.id.send_time);
        // The page is being left for the conversation list: there is nothing to fill in.
        if (mDbMessage == null) {
            return rootView;
        }

        //Display thumbnail
        if(mDbMessage.getMedia_mime_type()!=null) {
            String imageUrl = mDbMessage.getMedia_url();
            if (imageUrl == null) {
                imageUrl = mDbMessage.getThumbnail();
            }

            Bitmap bitmap = LocalBitmapContainer.getBitmap(imageUrl);
            if(bitmap!=null) {
                msg_thumbnail_imageView.setVisibility(View.VISIBLE);
                msg_thumbnail_imageView.setImageBitmap(bitmap);
            }
        }

        msg_textview.setText(mDbMessage.getMessage());
        send_time.setText(ApplicationUtil.getDateTime(mDbMessage.getSend_timestamp()));

        //Prepare Acknowledgement list
        List<DB_MessageAckReceived> receivedAcks=DBHelper.getDaoSession().getDB_MessageAckReceivedDao().queryBuilder()
                .where(DB_MessageAckReceivedDao.Properties.Self_mid.eq( mDbMessage.getId()) )
                .orderDesc(DB_MessageAckReceivedDao.Properties.Reverted, DB_MessageAckReceivedDao.Properties.Seen)
                .list();

        LinearLayout ack_list=(LinearLayout)rootView.findViewById(R.id.ack_list);

        String receivedAckStatus;

        DB_UserDao dbUsersDao= DBHelper.getDaoSession().getDB_UserDao();
        long sender_id;
        DB_User sender;

        // One margin object and one size object are shared by every row and text view built in the
        // loop below.
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lparams.setMargins(0,10,0,10);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        for(DB_MessageAckReceived receivedAck:receivedAcks) {

            sender_id=receivedAck.getAck_sender();

            sender=dbUsersDao.load(sender_id);
            // An ack from a user whose row was deleted has no name to show.
            if (sender == null) {
                continue;
            }

                // Later checks overwrite earlier ones, so the strongest state wins: Reverted over
                // Seen over Delievered. For example, an ack both delivered and seen shows "Seen".
                // An ack with none of the three flags keeps null.
                receivedAckStatus=null;

                if (receivedAck.getDelievered()) {
                    receivedAckStatus = "Delievered";
                }
                if (receivedAck.getSeen()) {
                    receivedAckStatus = "Seen";
                }
                if (receivedAck.getReverted()) {
                    receivedAckStatus = "Reverted";
                }

        Log.d(TAG, "onCreateView: receivedAckStatus-->"+sender.getDisplay_name()+" -------> "+receivedAckStatus);

                // Acks with no status get no row at all.
                if (receivedAckStatus != null) {

                    // Each row stacks the sender's name, the status word and the ack time
                    // vertically, then is appended to ack_list in query order.
                    LinearLayout linearLayout = new LinearLayout(getMainActivity());
                    linearLayout.setOrientation(LinearLayout.VERTICAL);
                    linearLayout.setLayoutParams(lparams);
                    linearLayout.setPadding(20, 10, 10, 10);

                    TextView name = new TextView(getMainActivity());
                    name.setLayoutParams(params);
                    name.setTextSize(14);
                    name.setPadding(10, 10, 10, 10);
                    name.setTextColor(getMainActivity().getResources().getColor(R.color.dataHeadingTextColor));
                    name.setText(sender.getDisplay_name());
                    linearLayout.addView(name);

                    TextView status = new TextView(getMainActivity());
                    status.setLayoutParams(params);
                    status.setTextSize(14);
                    status.setPadding(20, 10, 10, 10);
                    status.setTextColor(getMainActivity().getResources().getColor(R.color.colorBlack));
                    status.setText(receivedAckStatus);
                    linearLayout.addView(status);

                    TextView time = new TextView(getMainActivity());
                    time.setLayoutParams(params);
                    time.setTextSize(14);
                    time.setPadding(20, 10, 10, 10);
                    time.setTextColor(getMainActivity().getResources().getColor(R.color.colorBlack));
                    time.setText(ApplicationUtil.getDateTime(receivedAck.getTime()));
                    linearLayout.addView(time);

                    ack_list.addView(linearLayout);
                }
        }

        return rootView;

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume: ");
    }
}
