/*
 * Shows a chat screen built from messages loaded from the server, chat messages pushed while it is
 * visible, and an input box for sending. onResume registers one local receiver for both chat and
 * error broadcasts, then calls loadMessages, which passes LastChatID to getChatMessages. Each
 * loaded or broadcast message goes through addMessage, which inflates an outgoing row if its
 * author equals the stored "user_real_name" and an incoming row otherwise. LastChatID is static,
 * reset to 0 in onCreate, and raised to the highest row ID added. Sending a message adds no row
 * itself; rows come only from loads and chat broadcasts.
 */
package com.pelrerel.vendingmonitor.vendingmonitor.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelrerel.vendingmonitor.vendingmonitor.MainActivity;
import com.pelrerel.vendingmonitor.vendingmonitor.R;
import com.pelrerel.vendingmonitor.vendingmonitor.communication.ApiClient;
import com.pelrerel.vendingmonitor.vendingmonitor.communication.ChatMessagesResponse;
import com.pelrerel.vendingmonitor.vendingmonitor.communication.SendChatMessageResponse;
import com.pelrerel.vendingmonitor.vendingmonitor.models.ChatMessage;
import com.pelrerel.vendingmonitor.vendingmonitor.utils.Config;
import com.pelrerel.vendingmonitor.vendingmonitor.utils.MainFunctions;
import com.pelrerel.vendingmonitor.vendingmonitor.utils.MyPreferenceManager;
import com.pelrerel.vendingmonitor.vendingmonitor.utils.NotificationUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChatFragment extends Fragment {

    private ViewGroup container;
    /**
     * Kept from onCreateView for inflating rows later, so rows can only be added once the view
     * exists.
     */
    private LayoutInflater inflater;
    private ScrollView scroll;
    private EditText msg;
    private LinearLayout chat_messages_container;
    /**
     * Static, so one value is shared by every instance of this fragment. It holds the highest row
     * ID added so far.
     */
    private static int LastChatID;
    /**
     * A single receiver serves both actions. It is registered in onResume and unregistered in
     * onPause, so it only gets broadcasts while the fragment is resumed.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(Config.PUSH_NOTIFICATION_CHAT)) {
                    Bundle b = intent.getExtras();
                    ChatMessage msg = new ChatMessage(b);
                    addMessage(msg);
                    // Worked example: with LastChatID at 12, a pushed id of 15 raises it to 15,
                    // while an id of 9 leaves it at 12. A row ID that is not numeric makes
                    // parseInt throw.
                    int id = Integer.parseInt(msg.getRowID());
                    LastChatID = id > LastChatID ? id : LastChatID;
                }

                //Обновление меню при ошибке
                if (intent.getAction().equals(Config.PUSH_NOTIFICATION_ERROR)) {
                    // The error broadcast carries no data, so rebuilding the menu is its only
                    // effect here.
                    getActivity().invalidateOptionsMenu();
                }
            }
        };

        // The options menu appears only if the "Messages" permission check passes.
        setHasOptionsMenu(MainFunctions.isAllowed("Messages", getActivity()));
        // Resets the shared ID, so the first load after creation passes 0.
        LastChatID = 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering the same receiver under two filters lets it get both actions. The single
        // unregisterReceiver call in onPause removes both registrations.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter(Config.PUSH_NOTIFICATION_CHAT));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter(Config.PUSH_NOTIFICATION_ERROR));
        // Runs on every resume, using whatever LastChatID was reached before the pause.
        loadMessages();

        //Обновление меню
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        this.container = container;
        View ret_view = inflater.inflate(R.layout.fragment_chat, container, false);
        scroll = ret_view.findViewById(R.id.messages_scroll);
        // Any layout change, such as the keyboard resizing the screen, scrolls to the bottom.
        // Posting the scroll defers it until the layout pass has finished, so fullScroll sees the
        // new content height.
        scroll.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                scroll.post(new Runnable() {
                    @Override
                    public void run() {
                        scroll.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
            }
        });

        // Declared final so the click callback and the text watcher can capture it.
        final ImageView send = ret_view.findViewById(R.id.send_image);

        send.bringToFront();

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled and dimmed while the request is in flight, which blocks
                // duplicate sends. Both callbacks re-enable it.
                send.setClickable(false);
                send.setAlpha(0.4f);
                    ApiClient.sendChatMessage(msg.getText().toString(),getActivity(), new Callback<SendChatMessageResponse>(){
                        @Override
                        public void onResponse(Call<SendChatMessageResponse> call, Response<SendChatMessageResponse> response) {
                            send.setClickable(true);
                            send.setAlpha(1f);
                            if(response.isSuccessful()){
                                // The server's error field drives the branch: "err_login" ends the
                                // session, "0" is success, and any other value is shown to the
                                // user as an error.
                                switch(response.body().getError()){
                                    case "err_login":
                                        MainFunctions.sessionExpired(getActivity());
                                        break;
                                    case "0":
                                        // The input is cleared only for a positive message ID, and
                                        // clearing it makes the text watcher disable the button
                                        // again. An ID of 0 keeps the text in the box.
                                        int id = Integer.parseInt(response.body().getMessageID());
                                        if(id > 0){
                                            msg.setText("");
                                        }
                                        break;
                                    default:
                                        MainFunctions.showError(response.body().getError(), getActivity());
                                        break;
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<SendChatMessageResponse> call, Throwable t) {
                            t.printStackTrace();
                            send.setClickable(true);
                            send.setAlpha(1f);
                            MainFunctions.showError(R.string.error_no_internet, v.getContext());
                        }
                    });
            }
        });

        // msg is assigned after the click listener is set, but before any click can happen, so the
        // listener's reference to it is already valid.
        msg = ret_view.findViewById(R.id.msg);
        msg.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimming means whitespace-only input, such as "   ", counts as empty and keeps
                // the button disabled.
                if(msg.getText().toString().trim().length() > 0 ){
                    send.setClickable(true);
                    send.setAlpha(1f);
                }else{
                    send.setClickable(false);
                    send.setAlpha(.4f);
                }
            }
        });
        chat_messages_container = ret_view.findViewById(R.id.chat_messages_container);

        return ret_view;
    }

    public void loadMessages(){
        ApiClient.getChatMessages(LastChatID, getActivity(), new Callback<ChatMessagesResponse>() {
            @Override
            public void onResponse(Call<ChatMessagesResponse> call, Response<ChatMessagesResponse> response) {
                if(response.isSuccessful()){
                    switch(response.body().getError()){
                        case "err_login":
                            MainFunctions.sessionExpired(getActivity());
                            break;
                        case "0":
                            // For each message, the row is added, the highest ID is kept, and that
                            // row ID is passed to clearNotifications.
                            for(ChatMessage msg : response.body().getMessages()){
                                int id = Integer.parseInt(msg.getRowID());
                                addMessage(msg);
                                LastChatID = id > LastChatID ? id : LastChatID;
                                NotificationUtils.clearNotifications(id, getActivity());
                            }
                            break;
                        default:
                            MainFunctions.showError(response.body().getError(), getActivity());
                            break;
                    }
                }
            }

            @Override
            public void onFailure(Call<ChatMessagesResponse> call, Throwable t) {
                // A failed load is only logged; unlike a failed send, it shows no error to the
                // user.
                t.printStackTrace();
            }
        });
    }

    private void addMessage(ChatMessage msg){
        // Guards against responses or broadcasts arriving after the fragment has detached, when
        // preferences and resources would be unavailable.
        if(getActivity() == null){
            return;
        }
        String user_real_name = MyPreferenceManager.getPrefManager(getActivity()).getString("user_real_name");
        if(msg.getAuthor().equals(user_real_name)){
            addMessageOut(msg);
        }else{
            addMessageIn(msg);
        }
    }

    private void addMessageOut(ChatMessage msg){
        // Inflating against the container without attaching yields LinearLayout.LayoutParams,
        // which makes the cast below valid.
        View char_row_out = inflater.inflate(R.layout.char_row_out, chat_messages_container, false);
        TextView user_name = char_row_out.findViewById(R.id.user_name);
        TextView time_in = char_row_out.findViewById(R.id.time_in);
        TextView message_in = char_row_out.findViewById(R.id.message_in);

        user_name.setText(msg.getAuthor());
        time_in.setText(msg.getDateTime());
        message_in.setText(msg.getMsg());

        LinearLayout.LayoutParams lp  = (LinearLayout.LayoutParams)char_row_out.getLayoutParams();
        // Outgoing rows get 5dp on the left and 15dp on the right; incoming rows use the mirror
        // image.
        lp.setMargins(getPx(5),getPx(5),getPx(15),getPx(5));
        char_row_out.setLayoutParams(lp);

        chat_messages_container.addView(char_row_out);
        scroll.post(new Runnable() {
            @Override
            public void run() {
                scroll.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    private void addMessageIn(ChatMessage msg){
        View char_row_in = inflater.inflate(R.layout.char_row_in, chat_messages_container, false);
        TextView user_name = char_row_in.findViewById(R.id.user_name);
        TextView time_in = char_row_in.findViewById(R.id.time_in);
        TextView message_in = char_row_in.findViewById(R.id.message_in);

        user_name.setText(msg.getAuthor());
        time_in.setText(msg.getDateTime());
        message_in.setText(msg.getMsg());

        LinearLayout.LayoutParams lp  = (LinearLayout.LayoutParams)char_row_in.getLayoutParams();
        lp.setMargins(getPx(15),getPx(5),getPx(5),getPx(5));
        char_row_in.setLayoutParams(lp);

        chat_messages_container.addView(char_row_in);

        scroll.post(new Runnable() {
            @Override
            public void run() {
                scroll.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    /**
     * Converts dp to pixels, rounding to nearest. For example, at density 2.75, 5dp is 13.75 + 0.5
     * = 14.25, which truncates to 14.
     */
    public int getPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) ((dp * density) + 0.5f);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu = MainFunctions.CreateOptionsMenu(this,menu,inflater, true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item does the same thing and opens MainActivity, whichever item was tapped.
        Intent intent = new Intent();
        intent.setClass(getActivity(), MainActivity.class);// New activity
        startActivity(intent);
        return true;
    }

}
