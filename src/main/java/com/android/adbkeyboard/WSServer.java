/*
 * Listens for WebSocket text frames holding a JSON object with an action and usually a data field,
 * and turns each action into a call on the input method's current InputConnection: committed text,
 * key events, an editor action or clearing the field. ADB_GET_EDITOR_INFO instead replies with the
 * active editor's attributes as JSON. Each handler does nothing when no connection is bound, and
 * malformed JSON is only logged, with no reply.
 */
package com.android.adbkeyboard;

import static com.android.adbkeyboard.CustomIME.TAG;

import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;

import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSServer extends WebSocketServer {

    /**
     * Action names the client puts in the action field; matching is exact and case-sensitive
     * through equals.
     */
    final String IME_GET_EDITOR_INFO = "ADB_GET_EDITOR_INFO";
    final String IME_MESSAGE = "ADB_INPUT_TEXT";
    final String IME_CHARS   = "ADB_INPUT_CHARS";
    final String IME_KEYCODE = "ADB_INPUT_CODE";
    final String IME_META_KEYCODE = "ADB_INPUT_MCODE";
    final String IME_EDITORCODE = "ADB_EDITOR_CODE";
    final String IME_MESSAGE_B64 = "ADB_INPUT_B64";
    final String IME_CLEAR_TEXT = "ADB_CLEAR_TEXT";

    final CustomIME ime;

    public WSServer(CustomIME ime, int port) throws UnknownHostException {
        // Binding to localhost accepts connections only on the loopback interface.
        super(new InetSocketAddress("localhost", port));

        this.ime = ime;

        Log.i(TAG, "web socket server start");
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        Log.i(TAG, conn + "Welcome to the web socket server!");
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Log.i(TAG, conn + " has left the web socket room!");
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        Log.i(TAG, "sent web socket message: " + message);
        try {
            JSONObject obj = new JSONObject(message);
            // A missing action key throws JSONException, which is logged below with no reply.
            String action = obj.getString("action");

            if (action.equals(IME_GET_EDITOR_INFO)) {
                conn.send(editorInfoToJsonConverter().toString());
            } else if (action.equals(IME_MESSAGE)) {
                execInputText(obj.getString("data"));
            } else if (action.equals(IME_CHARS)) {
                execInputUnicode(obj.getJSONArray("data"));
            } else if (action.equals(IME_KEYCODE)) {
                execInputKeycode(obj.getString("data"));
            } else if (action.equals(IME_META_KEYCODE)) {
                execInputMetaKeycode(obj.getJSONArray("data"));
            } else if (action.equals(IME_EDITORCODE)) {
                execInputEditorCode(obj.getString("data"));
            } else if (action.equals(IME_MESSAGE_B64)) {
                execInputB64(obj.getString("data"));
            } else if (action.equals(IME_CLEAR_TEXT)) {
                execClearText();
            } else {
                Log.i(TAG, "unknown action: " + action);
                conn.send("unknown action: " + action);
            }
        } catch (JSONException e) {
            Log.e(TAG, "json error", e);
        }
    }

    private JSONObject editorInfoToJsonConverter() throws JSONException {
        // Prefers the attributes recorded by onStartInput and falls back to the service's own
        // current editor info.
        EditorInfo current = ime.editorInfo != null ? ime.editorInfo : ime.getCurrentInputEditorInfo();

        JSONObject jsonObject = new JSONObject();
        if (current == null) { // no editor is active: an empty answer
            return jsonObject;
        }
        // Both the coarse name from InputType.toName and the raw number are sent, so a client can
        // inspect flags the name drops.
        jsonObject.put("inputType", InputType.toName(current.inputType));
        jsonObject.put("inputTypeNumber", current.inputType);
        jsonObject.put("fieldId", current.fieldId);
        jsonObject.put("fieldName", current.fieldName);
        jsonObject.put("hintText", current.hintText);
        jsonObject.put("fieldName", current.fieldName);
        jsonObject.put("label", current.label);

        return jsonObject;
    }

    /**
     * With newCursorPosition 1, commitText leaves the cursor right after the inserted text, as
     * typing would.
     */
    private void execInputText(String msg) {
        InputConnection ic = ime.getCurrentInputConnection();
        if (ic != null) {
            Log.i(TAG, "Sending text: " + msg);

            // Input string without using clipboard
            ic.commitText(msg, 1);
        }
    }

    /**
     * data is an array of Unicode code points, e.g. [72, 105] commits "Hi"; the String constructor
     * also accepts supplementary code points, which become surrogate pairs.
     */
    private void execInputUnicode(JSONArray msg) throws JSONException {
        int[] unicode_codes = jsonArrayToIntListConverter(msg);

        InputConnection ic = ime.getCurrentInputConnection();
        if (ic != null) {
            Log.i(TAG, "Sending text: " + unicode_codes);

            ic.commitText(new String(unicode_codes, 0, unicode_codes.length), 1);
        }
    }

    /**
     * Only a key-down event is sent; data is a decimal key code string, e.g. "66" for
     * KEYCODE_ENTER.
     */
    private void execInputKeycode(String msg) {
        InputConnection ic = ime.getCurrentInputConnection();
        if (ic != null) {
            Log.i(TAG, "Sending keycode: " + msg);
            // Send key code (e.g. KEYCODE_APP_SWITCH)
            ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, Integer.parseInt(msg)));
        }
    }

    /**
     * data alternates meta state and key code, so [1, 29] sends key code 29 with meta state 1
     * (shift on); the loop stops before length-1, so an odd trailing value is ignored.
     */
    private void execInputMetaKeycode(JSONArray msg) throws JSONException {
        int[] meta_keycodes = jsonArrayToIntListConverter(msg);

        InputConnection ic = ime.getCurrentInputConnection();
        if (ic != null) {
            // Meta state at even indexes, key code (e.g. KEYCODE_APP_SWITCH) at odd indexes
            for (int i = 0; i < meta_keycodes.length-1; i = i+2) {
                if (ic != null) {
                    // Send key code with the given meta state
                    KeyEvent key_event =  new KeyEvent(
                            -1, -1, KeyEvent.ACTION_DOWN, meta_keycodes[i+1], -1, meta_keycodes[i]);
                    Log.i(TAG, "Sending meta keycode: " + meta_keycodes[i+1] + " with meta: " + meta_keycodes[i]);
                    ic.sendKeyEvent(key_event);
                }
            }
        }
    }

    /**
     * data is a decimal editor action id, e.g. "6" for EditorInfo.IME_ACTION_DONE, which
     * performEditorAction hands to the focused field.
     */
    private void execInputEditorCode(String msg) {
        InputConnection ic = ime.getCurrentInputConnection();
        if (ic != null) {
            int editorCode = Integer.parseInt(msg);
            Log.i(TAG, "Sending editor action: " + editorCode);
            ic.performEditorAction(editorCode);
        }
    }

    /**
     * The data field is Base64 of UTF-8 bytes, e.g. "SGk=" commits "Hi".
     */
    private void execInputB64(String msg) {
        InputConnection ic = ime.getCurrentInputConnection();
        if (ic != null) {
            byte[] decodedBytes = Base64.decode(msg, Base64.DEFAULT);
            try {
                String decodedString = new String(decodedBytes, "UTF-8");
                Log.i(TAG, "Sending text: " + decodedString);
                ic.commitText(decodedString, 1);
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Error decoding base64 string", e);
            }
        }
    }

    private void execClearText() {
        final InputConnection ic = ime.getCurrentInputConnection();
        if (ic != null) {
            Log.i(TAG, "Clearing text");
            // When the editor supports extraction, the whole text's length bounds both reads, so
            // before and after together can cover the entire field.
            final ExtractedText extractedText = ic.getExtractedText(new ExtractedTextRequest(), 0);
            // An editor without extracted text still gives the text around the cursor
            final int length = extractedText != null ? extractedText.text.length() : Integer.MAX_VALUE;
            CharSequence textBeforeCursor = ic.getTextBeforeCursor(length, 0);
            CharSequence textAfterCursor = ic.getTextAfterCursor(length, 0);
            // Deleting exactly the lengths returned empties both sides of the cursor in one call,
            // e.g. 5 characters before and 3 after give deleteSurroundingText(5, 3) on an
            // 8-character field.
            ic.deleteSurroundingText(textBeforeCursor.length(),textAfterCursor.length());
            Log.i(TAG, "Cleared text");
        }
    }

    /**
     * Copies the array in order; an element that is not a number makes getInt throw JSONException,
     * which onMessage logs.
     */
    private int[] jsonArrayToIntListConverter(JSONArray msg) throws JSONException {
        int[] intArray = new int[msg.length()];
        for (int i = 0; i < msg.length(); i++)
            intArray[i] = msg.getInt(i);

        return intArray;
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        Log.e(TAG, "web socket Error", ex);
        if (conn != null) { // null for an error of the server itself, such as a port in use
            // Only the affected client is told; the exception details stay in the log.
            conn.send("web socket server error");
        }
    }

    @Override
    public void onStart() {
        Log.i(TAG, "web socket server started!");
    }
}
