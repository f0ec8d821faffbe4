/*
 * Lets the user create a noticeboard by entering a name and a description, then sends them to the
 * server as one action request. The click handler validates both fields and shows a progress
 * dialog. It then builds an IQ packet and sends it with two callbacks. The dialog is held in a
 * field so that either callback can close it. Success and failure both hide the dialog and go back
 * to the conversations page, updating the warning text on the way.
 */
package com.misaria.chappy.ui.activity.main.pages.conversations;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.misaria.chappy.exmpp.MyXmppIqPacket;
import com.misaria.chappy.exmpp.iq.ActionDataIq;
import com.misaria.chappy.exmpp.myNS;
import com.misaria.chappy.ui.activity.main.FRAGMENT_ENUM;
import com.misaria.chappy.ui.activity.main.pages.MyFragmentParent;
import com.misaria.chappy.util.ApplicationConstant;
import com.misaria.chappy.util.ApplicationUtil;
import com.misaria.chappy.util.Factory;
import com.misaria.pub.R;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.ExceptionCallback;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.Stanza;

/**
 * A page shown inside the main activity, identified to its parent class by the enum value set in
 * the constructor.
 */
public class CreateChannelFragment extends MyFragmentParent {
    private static final String TAG = "CreateChannelFrag";
    private View add_frnd_by_nick_channel_parent_view;
    /**
     * Set when a submit starts and read later by the response or error callback, which closes it
     * on the UI thread.
     */
    private ProgressDialog mProgressDialog;


    private Button mCreateChannelButton;

    /**
     * Android recreates fragments through this no-argument constructor, so the page identity must
     * be assigned here rather than in the factory.
     */
    public CreateChannelFragment() {
        fragment_enum = FRAGMENT_ENUM.CREATE_CHANNEL;
    }

    /**
     * Passing the bundle through setArguments rather than a constructor keeps it available after
     * the system recreates the fragment.
     */
    public static CreateChannelFragment getInstance(Bundle bundle) {
        CreateChannelFragment fragment = new CreateChannelFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The false flag leaves attaching the view to the fragment manager; inflating with
        // attachToRoot true would add it to the container twice.
        View rootView = inflater.inflate(R.layout.fragment_create_channel, container, false);
        add_frnd_by_nick_channel_parent_view = rootView.findViewById(R.id.add_frnd_by_nick_channel_parent);

        // These views are declared final so that the click listener and the nested callbacks can
        // capture them.
        final TextView create_channel_warning_view = (TextView) rootView.findViewById(R.id.create_channel_warning);

        final EditText mNewChannelName = (EditText) rootView.findViewById(R.id.new_channel_name);
        final EditText mNewChannelStatus = (EditText) rootView.findViewById(R.id.new_channel_status);

        mCreateChannelButton = (Button) rootView.findViewById(R.id.new_channel_submit);
        mCreateChannelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The keyboard is hidden and focus moved to the button before validation, so a
                // warning is not covered by the soft keyboard.
                InputMethodManager imm = (InputMethodManager) getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mNewChannelName.getWindowToken(), 0);
                mNewChannelName.clearFocus();
                mCreateChannelButton.requestFocus();


                String channelName = mNewChannelName.getText().toString();

                // Only the trimmed text is checked, so "   " is rejected while " News " passes and
                // is sent untrimmed.
                if (channelName.trim().isEmpty()) {
                    create_channel_warning_view.setVisibility(View.VISIBLE);
                    create_channel_warning_view.setText("Noticeboard name cannot be empty");
                    mNewChannelName.requestFocus();
                    return;
                }


                String channelStatus = mNewChannelStatus.getText().toString();

                // This check is reached only when the name passed, so at most one warning is shown
                // per tap.
                if (channelStatus.trim().isEmpty()) {
                    create_channel_warning_view.setVisibility(View.VISIBLE);
                    create_channel_warning_view.setText("Please write something about Noticeboard");
                    mNewChannelStatus.requestFocus();
                    return;
                }

                // The dialog reference is stored for the callbacks, which are the only places it
                // is hidden.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressDialog = ApplicationUtil.showProgress(getMainActivity(), "Creating New Noticeboard ...");
                    }
                });

                // Each request carries four string entries: the action, the typed name, the
                // contact type and the typed description.
                Map<String, String> action_data_map = new HashMap<String, String>();
                action_data_map.put("action_type", "group_create");
                action_data_map.put("name", channelName);
                action_data_map.put("contact_type", "channel");
                action_data_map.put("status", channelStatus);


                // The map becomes the payload of an IQ in the ACTION_DATA namespace, addressed to
                // the fixed server address in ApplicationConstant.
                final MyXmppIqPacket msg = new MyXmppIqPacket(myNS.ACTION_DATA.NS, action_data_map);
                msg.setTo(ApplicationConstant.JABBER_TO);


                //define a callback that will interpret the server's response
                StanzaListener callback = new StanzaListener() {
                    @Override
                    public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
                        Log.d(TAG, "processPacket: Noticeboard_create");
                        // The reply is read as an ActionDataIq, and the new group's address under
                        // "group_jid" is used only for logging.
                        ActionDataIq actionDataIq = (ActionDataIq) packet;
                        String channel_jid = actionDataIq.getData().getString("group_jid");
                        Log.d(TAG, "processPacket: channel_jid ->" + channel_jid);

                        // Network callbacks can arrive off the main thread, so dialog and view
                        // changes are posted to the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ApplicationUtil.hideProgress(mProgressDialog);
                                create_channel_warning_view.setText("Noticeboard created successfully. ");
                                goToConversations();
                            }
                        });

                    }
                };

                // Failure also hides the dialog and sends the user back to conversations, and a
                // toast tells that the noticeboard was not created.
                ExceptionCallback exceptionCallback = new ExceptionCallback() {
                    @Override
                    public void processException(Exception exception) {
                        Log.e(TAG, "processException1: " + exception.getMessage());

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                create_channel_warning_view.setText("Cannot be done.");
                                Toast.makeText(getMainActivity(), "Cannot be done.", Toast.LENGTH_LONG).show();
                                ApplicationUtil.hideProgress(mProgressDialog);
                                goToConversations();
                            }
                        });
                    }
                };

                // The send returns at once and the click handler ends; all further UI changes
                // happen in whichever callback fires.
                Factory.sendIqWithResponseCallback(msg, callback, exceptionCallback);
            }
        });

        return rootView;
    }
}
