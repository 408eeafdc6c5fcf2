/*
 * Runs CustomIME under Robolectric the way a device would. open builds an activity whose EditText
 * holds focus in a focused window. start then creates the keyboard service and starts its input on
 * that field's connection, so open must come first. The field and the service controller sit in
 * package fields that KeyboardTest reads and tears down. The serve test may copy a properties file
 * into external storage, runs both steps, prints every text change and editor action, then pumps
 * the main looper forever; main runs that test through JUnitCore.
 */
package com.android.adbkeyboard;

import android.app.Activity;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowViewRootImpl;

/**
 * Stands in for the Android device, which hosts the keyboard: Robolectric plays the system that
 * creates CustomIME as a service and hands it a focused text field. The tests start the keyboard
 * through it; its main serves the keyboard until stopped (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class Device {
    EditText field;
    ServiceController<CustomIME> service;

    /** The app's part: a focused field in a focused window. */
    void open() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        field = new EditText(activity);
        activity.setContentView(field);
        // Window focus is delivered separately, through the view root's shadow, after the field
        // takes focus.
        field.requestFocus();
        ((ShadowViewRootImpl) Shadow.extract(field.getRootView().getParent())).callWindowFocusChanged(true);
    }

    /** The system's part: the keyboard created as a service, its input started on the field. */
    void start() {
        service = Robolectric.buildService(CustomIME.class).create();
        EditorInfo info = new EditorInfo();
        // onCreateInputConnection fills info with the field's input type and hint before
        // startInput hands both to the keyboard.
        service.get().onCreateInputMethodInterface().startInput(field.onCreateInputConnection(info), info);
        service.get().onCreateInputView();
    }

    @Test
    public void serve() throws Exception {
        String properties = System.getProperty("ime.properties", "");
        if (!properties.isEmpty()) { // put where the keyboard reads it, as pushing it to a device would
            // Files.copy without options throws if the target file already exists.
            Files.copy(Paths.get(properties), new File(Environment.getExternalStorageDirectory(), "ime.properties").toPath());
        }
        open();
        start();
        field.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) { System.out.println("field: " + s); }
        });
        field.setOnEditorActionListener((view, action, event) -> {
            System.out.println("editor action: " + action);
            return true;
        });
        // Never returns; each pass runs work posted to the main looper, such as edits the keyboard
        // makes to the field.
        while (true) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    public static void main(String[] args) {
        JUnitCore.main(Device.class.getName());
    }
}
