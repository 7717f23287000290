/*
 * Hosts the chat screen: after the login check it adds a ChatFragment over the whole content area
 * on first creation only, since on recreation the fragment manager restores the existing one.
 */
package com.pelrerel.vendingmonitor.vendingmonitor;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.pelrerel.vendingmonitor.vendingmonitor.fragments.ChatFragment;
import com.pelrerel.vendingmonitor.vendingmonitor.utils.MainFunctions;

public class ChatActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When not logged in, onCreate stops here and no content is added.
        if (!MainFunctions.checkLogged(this)) return;
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ChatFragment()).commit();
        }
    }
}
