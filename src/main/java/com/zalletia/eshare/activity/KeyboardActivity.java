/*
 * Turns every edit in a text field into key codes sent through the live RemoteControlActivity.
 * Deleted characters become that many DEL keys. Inserted text is mapped to key events with the
 * virtual keyboard's character map, and each key-down is sent. Edits made while no remote-control
 * screen exists are dropped.
 */
package com.zalletia.eshare.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.zalletia.dconnect.R;

/**
 * What is typed into the text field goes to the receiver as key codes, through
 * RemoteControlActivity.
 */
public class KeyboardActivity extends BaseActivity implements TextWatcher {

    /**
     * Loaded once per activity; getEvents on it yields the down and up events needed to type each
     * character.
     */
    private final KeyCharacterMap keyCharacterMap = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
    private EditText inputText;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_keyboard;
    }

    @Override
    protected void initViews() {
        inputText = findViewById(R.id.et_keyboard);
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initUi() {
        inputText.addTextChangedListener(this);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        RemoteControlActivity remote = RemoteControlActivity.getInstance();
        if (remote == null) {
            return;
        }
        // before counts the replaced characters, so typing "b" over a selected "a" sends one DEL
        // and then the key for b.
        for (int i = 0; i < before; i++) {
            remote.sendKeyCode(KeyEvent.KEYCODE_DEL);
        }
        KeyEvent[] events = keyCharacterMap.getEvents(s.subSequence(start, start + count).toString().toCharArray());
        // getEvents gives null when the text cannot be typed with this map. The inserted run is
        // then skipped, after the DELs have already gone out.
        if (events == null) {
            return;
        }
        for (KeyEvent event : events) {
            // Only key-downs are sent, so a capital letter sends the shift key code and then the
            // letter's code.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                remote.sendKeyCode(event.getKeyCode());
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
