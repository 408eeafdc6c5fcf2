/*
 * Runs an input method fed from a WebSocket instead of touches: onCreate reads an optional
 * ime.properties file in external storage, then starts a WSConnector thread on the resulting port,
 * which onDestroy stops. Between onStartInput and onFinishInput the public editorInfo field holds
 * the active editor's attributes, which the server reads from another thread.
 */
package com.android.adbkeyboard;

import android.inputmethodservice.InputMethodService;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

public class CustomIME extends InputMethodService {
    public static final String TAG = "AdbIME";

    private WSConnector wsConnector = null;

    /**
     * Default port; a readable properties file with a numeric port key overwrites it.
     */
    private int webSocketPort = 19999;
    private Properties properties = null;

    public EditorInfo editorInfo = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // The config must be loaded first, since the connector's port is fixed when it is built.
        updateConfig();
        wsConnector = new WSConnector(this, getWsPort());
        wsConnector.start();
    }

    @Override
    public View onCreateInputView() {
        // Only refreshes the fields; a server that is already running keeps its port.
        updateConfig();

        View v = getLayoutInflater().inflate(R.layout.view, null);
        Log.i(TAG, "Creating input view");

        return v;
    }

    @Override
    public void onDestroy() {
        if (wsConnector != null) {
            wsConnector.stop(1000);
            Log.i(TAG, "Destroying wsServer");
        }

        Log.i(TAG, "Destroying input view");
        editorInfo = null;
        super.onDestroy();
    }

    @Override
    public void onStartInput(EditorInfo attribute, boolean restarting) {
        super.onStartInput(attribute, restarting);
        editorInfo = attribute;
    }

    @Override
    public void onFinishInput() {
        Log.i(TAG, "finishing input view");
        super.onFinishInput();
        editorInfo = null;
    }

    /**
     * Falls back to webSocketPort when no properties were loaded; otherwise takes the file's port,
     * which updateConfig has already parsed and copied, so port=20000 in the file gives 20000
     * either way.
     */
    private int getWsPort() {
        return (properties != null)
                ? Integer.parseInt(properties.getProperty("port", String.valueOf(this.webSocketPort)))
                : this.webSocketPort;
    }

    private void updateConfig() {
        String configPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        File configFile = new File(configPath + "/ime.properties");

        if (configFile.exists() && configFile.canRead()) {
            try (BufferedReader propertiesReader = new BufferedReader(new FileReader(configFile))) {
                properties = new Properties();
                properties.load(propertiesReader);
                Log.i(TAG, "Properties: " + properties);
                this.webSocketPort = Integer.parseInt(properties.getProperty("port", String.valueOf(this.webSocketPort)));
            } catch (FileNotFoundException e) {
                Log.e(TAG, "properties file not found", e);
            } catch (IOException e) {
                Log.e(TAG, "properties io Error", e);
            } catch (NumberFormatException e) { // the port stays as it was
                Log.e(TAG, "properties port is not a number", e);
                // Clearing properties keeps getWsPort from parsing the bad value again.
                properties = null;
            }
        }
    }
}
