/*
 * Lists the topics of one conversation, lets the user add a topic, and acts on the chosen topic.
 * onCreate reads the "cid" and "command" arguments, loads the conversation's user and the topics
 * into mTopics. onCreateView builds the buttons and an adapter that reads mTopics directly.
 * Picking a topic goes through topicSelected. In plain mode it opens the chat for that topic. When
 * a share or forward command was given, it sends or hands on the shared content into that topic
 * instead.
 */
package com.misaria.chappy.ui.activity.main.pages.chat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.misaria.chappy.database.DB_Event;
import com.misaria.chappy.database.DB_Message;
import com.misaria.chappy.database.DB_MessageDao;
import com.misaria.chappy.database.DB_Topic;
import com.misaria.chappy.database.DB_TopicDao;
import com.misaria.chappy.database.DB_User;
import com.misaria.chappy.exmpp.pktsenders.MyChatMessageSender;
import com.misaria.chappy.service.UploadFileService;
import com.misaria.chappy.ui.activity.main.FRAGMENT_ENUM;
import com.misaria.chappy.ui.activity.main.pages.MyFragmentParent;
import com.misaria.chappy.util.DBHelper;
import com.misaria.pub.R;

import java.util.Date;
import java.util.List;

public class ChatTopicsFragment extends MyFragmentParent {

    private static final String TAG = "ChatTopicsFrag";
    /**
     * The conversation id is also used as the primary key of the conversation's user (see
     * onCreate).
     */
    private long mConversationId;

    private RecyclerView chat_topic_list;
    /**
     * Shared with the adapter, which reads it on every count and bind; getTopics replaces the
     * list, so the adapter must be notified afterwards.
     */
    private List<DB_Topic> mTopics;
    private ChatTopicsAdaptor chat_topic_list_adaptor;
    /**
     * Set by any of the four share or forward commands, and switches topicSelected from opening a
     * chat to delivering content.
     */
    private boolean isMsgForward=false;
    private String mCommand;
    private long[] mFormwardMessageIds;
    private String mImageSharedUri=null;
    private String mSharedText;
    /**
     * Boxed; only assigned for the "EVENT_SHARED" command.
     */
    private Long mSharedEventId;
    private DB_User mConversationUser;

    public static ChatTopicsFragment getInstance(Bundle args) {
        ChatTopicsFragment fragment = new ChatTopicsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        Log.d(TAG, "onCreate: extras is null ->" + (args == null));

        // Without arguments the field keeps its default 0, so the -1 check below is not met.
        if (args != null)
            mConversationId = args.getLong("cid", -1);

        Log.d(TAG, "onCreate: cid is ->" + mConversationId);

        if (mConversationId == -1)
            goBackPressed();
        else {

            mConversationUser = DBHelper.getDaoSession().getDB_UserDao().load(mConversationId);
            getTopics();

            if (args != null) {

                // Defaults to "", so no command matches and plain topic browsing is kept.
                mCommand=args.getString("command","");

                // The four commands are tested independently, but a bundle holds one command
                // string, so at most one payload is stored.
                if("MSG_FORWARD".equals(mCommand)) {
                    isMsgForward=true;
                    mFormwardMessageIds = args.getLongArray("message_ids");
                }

                if("sharedImage".equals(mCommand)) {
                    isMsgForward = true;
                    mImageSharedUri = args.getString("mImageSharedUri");
                }

                if("sharedText".equals(mCommand)) {
                    isMsgForward = true;
                    mSharedText = args.getString("sharedText");
                }

                if ("EVENT_SHARED".equals(mCommand)) {
                    isMsgForward = true;
                    mSharedEventId = args.getLong("shared_event_id", 0L);
                }
            }
        }
    }


    private void getTopics(){
        // Topics of this conversation only, newest creation first; the result replaces mTopics
        // wholesale.
        mTopics= DBHelper.getDaoSession().getDB_TopicDao().queryBuilder()
                .where(DB_TopicDao.Properties.Cid.eq(mConversationId))
                .orderDesc(DB_TopicDao.Properties.Created_on)
                .list();

        Log.d(TAG, "getTopics: mTopics.size()->"+mTopics.size());

        for(DB_Topic topic:mTopics){
            Log.d(TAG, "getTopics: topic.name-->"+topic.getName());
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView=inflater.inflate(R.layout.fragment_chat_topics,container,false);

        Button conversation_all_topics_button=(Button)rootView.findViewById(R.id.conversation_all_topics);
        conversation_all_topics_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the conversation's chat with topic id 0 instead of a topic's id.
                goToChat(mConversationUser, 0L, false);
            }
        });

        Button conversation_topic_add_button=(Button)rootView.findViewById(R.id.conversation_topic_add_button);
        conversation_topic_add_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getMainActivity());
                View dialogView = getMainActivity().getLayoutInflater().inflate(R.layout.alertbox_editbox, null);
                dialogBuilder.setView(dialogView);

                final EditText edt = (EditText) dialogView.findViewById(R.id.alertbox_editbox);

                dialogBuilder.setTitle("Enter Topic Name");
                dialogBuilder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // Blank or whitespace-only names are ignored.
                        String newName=edt.getText().toString().trim();

                        if(!newName.trim().isEmpty()){

                            DB_TopicDao topicsDao=DBHelper.getDaoSession().getDB_TopicDao();

                            // The duplicate check matches the name in this conversation only. A
                            // taken name is dropped without feedback.
                            long count=topicsDao.queryBuilder().where(DB_TopicDao.Properties.Name.eq(newName),
                                    DB_TopicDao.Properties.Cid.eq(mConversationId)).count();

                            // The null id lets the DAO assign the key. The list is then reloaded
                            // and the adapter notified so the new topic shows; with newest-first
                            // ordering it appears at the top.
                            if(count<=0){
                                DB_Topic db_topic=new DB_Topic(null, newName, new Date(), mConversationId);
                                topicsDao.insertOrReplace(db_topic);
                                getTopics();
                                chat_topic_list_adaptor.notifyDataSetChanged();
                            }
                        }
                    }
                });
                dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        //pass
                    }
                });
                AlertDialog alertDialog = dialogBuilder.create();
                alertDialog.show();
            }
        });

        // mTopics was loaded in onCreate, so the adapter has data on its first count.
        chat_topic_list=(RecyclerView)rootView.findViewById(R.id.chat_topic_list);
        chat_topic_list_adaptor=new ChatTopicsAdaptor();
        chat_topic_list.setAdapter(chat_topic_list_adaptor);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setUserOnlineStatusData();
    }


    private void setUserOnlineStatusData() {

        // The toolbar title becomes the conversation user's display name, but only while a
        // listener is attached.
        if(mListener!=null){
            mListener.setMainTitle(mConversationUser.getDisplay_name());
        }

    }

    @Override
    public void toolbarClicked() {
        super.toolbarClicked();

        // Opens this conversation's profile with "back_to" set to this page, so the profile can
        // return here.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                bundle.putLong("cid", mConversationId);
                bundle.putString("back_to", FRAGMENT_ENUM.CHAT_TOPICS.name());
                mListener.navigateToFragment(FRAGMENT_ENUM.PROFILE, bundle, false);
            }
        });
    }


    public class ChatTopicsAdaptor  extends RecyclerView.Adapter<ChatTopicsAdaptor.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view  =  LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_chat_topic, parent, false);
            return new ViewHolder(view);

        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // The holder keeps the bound topic, so a recycled row's click reports whichever topic
            // it was last bound to.
            int mTopicsSize = mTopics.size();
            Log.v(TAG, "onBindViewHolder: position" + position+"_"+mTopicsSize);
            holder.setValues(mTopics.get(position));
        }

        @Override
        public int getItemCount() {
            return mTopics.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView mNameTextView;
            private DB_Topic mTopic;

            public ViewHolder(View view) {
                super(view);

                mNameTextView=(TextView)view.findViewById(R.id.topic_name);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads mTopic at click time, not when the holder was built.
                        topicSelected(mTopic);
                    }
                });
            }

            public void setValues(DB_Topic db_topic){
                mTopic=db_topic;
                mNameTextView.setText(db_topic.getName());
            }

        }
    }

    private void topicSelected(DB_Topic topic) {

        // Payloads are tried in a fixed order: shared image, then shared text, then forwarded
        // message ids, then a shared event.
        if (isMsgForward) {

            if(mImageSharedUri !=null){

                // An image is not sent here; the attach-media page receives the cid, topic id and
                // URI and carries on from there.
                Bundle bundle = new Bundle();
                bundle.putLong("cid", mConversationUser.getId());
                bundle.putLong("topic_id", topic.getId());
                bundle.putString("mImageSharedUri", mImageSharedUri);

                mListener.navigateToFragment(FRAGMENT_ENUM.CHAT_ATTACH_MEDIA, bundle, false);

            }
            else if(mSharedText !=null){

                // The text is handed to the chat page with the "sharedText" command, and that page
                // handles it.
                Bundle bundle = new Bundle();
                bundle.putString("command","sharedText");
                bundle.putString("sharedText", mSharedText);

                goToChat(mConversationUser, topic.getId(),true, bundle);

            }else if(mFormwardMessageIds !=null){


                DB_MessageDao messageDao = DBHelper.getDaoSession().getDB_MessageDao();

                Long forwardConversationId = mConversationUser.getId();

                DB_Message dbMessage, newMessage;
                String media_remote_resource, thumbnail_remote_url;

                // The epoch date fills four date slots in each new message.
                Date zeroDate = new Date(0);

                for (Long forwardMessageId : mFormwardMessageIds) {

                    dbMessage = messageDao.load(forwardMessageId);

                    media_remote_resource = null;
                    thumbnail_remote_url = null;

                    // The remote URLs are reused only when the original was sent today.
                    if (DateUtils.isToday(dbMessage.getSend_timestamp().getTime())) {

                        media_remote_resource = dbMessage.getRemote_resource();
                        thumbnail_remote_url = dbMessage.getRemote_thumbnail();
                    }

                    // The copy keeps the original's text, media and location fields. It gets a
                    // fresh send time, the target conversation and the chosen topic id.
                    newMessage = new DB_Message(null
                            , forwardConversationId
                            , null, null, true, true,
                            dbMessage.getMessage(), new Date(), dbMessage.getMedia_url(),
                            dbMessage.getMedia_mime_type(), dbMessage.getMedia_local_type(),
                            dbMessage.getMedia_size(), dbMessage.getMedia_name(),
                            dbMessage.getLatitude(), dbMessage.getLongitude(),
                            dbMessage.getThumbnail(), thumbnail_remote_url, media_remote_resource, zeroDate, zeroDate,
                            zeroDate, zeroDate, false, false, false, false, topic.getId());
                    // insert returns the new row id, which is written back onto the entity; only
                    // messages that got an id are sent to the server.
                    newMessage.setId(messageDao.insert(newMessage));

                    if (newMessage.getId() != null) {

                        MyChatMessageSender.sendMessageToServer(getMainActivity(), newMessage, mConversationUser);
                    }
                }

                // After all forwards the conversation moves to the latest time. resetMessages
                // clears the user's cached to-many list so the next read fetches the new messages.
                mConversationUser.setLast_msg_timestamp(new Date());
                mConversationUser.update();
                mConversationUser.resetMessages();

                goToChat(mConversationUser, false);

            } else if (mSharedEventId > 0) {

                DB_Event sharedEvent = DBHelper.getDaoSession().getDB_EventDao().load(mSharedEventId);

                Long forwardConversationId = mConversationUser.getId();

                Date zeroDate = new Date(0);
                DB_Message newMessage = new DB_Message(null
                        , forwardConversationId
                        , null, null, true, true,
                        sharedEvent.getTitle(), new Date(), null, UploadFileService.MIME_TYPE.CALENDER.getType(), null,
                        null, null, sharedEvent.getLatitude(), sharedEvent.getLongitude(),
                        null, null, null, zeroDate, zeroDate, zeroDate, zeroDate, false, false,
                        false, false, topic.getId());

                // The event is referenced by storing its id in the media size field, with the
                // calendar mime type set above marking the message as an event.
                newMessage.setMedia_size(sharedEvent.getId());

                newMessage.setId(DBHelper.getDaoSession().getDB_MessageDao().insertOrReplace(newMessage));

                if (newMessage.getId() != null) {
                    MyChatMessageSender.sendMessageToServer(getMainActivity(), newMessage, mConversationUser);

                    // Navigation to the chat happens only when the insert produced an id.
                    goToChat(mConversationUser, false);
                }
            }

        } else {
            // Plain browsing opens the chat filtered to the chosen topic.
            goToChat(mConversationUser, topic.getId(), false);
        }
    }
}
