/*
 * Exercises CustomIME end to end. Each test lets Device open a focused field, connects a WebSocket
 * client to the keyboard's server, sends JSON messages with an action and data, and checks the
 * field text, editor actions or replies. Server replies queue in replies. Changes the keyboard
 * makes reach the field only while the main looper is idled, which await does in short steps. The
 * service is destroyed after each test so the port is free for the next one.
 */
package com.android.adbkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnectionWrapper;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {
    final Device device = new Device();
    /**
     * Text messages from the server, read with a timed poll so that a missing reply ends the wait.
     */
    final BlockingQueue<String> replies = new LinkedBlockingQueue<>();
    WebSocketClient client;

    @Before
    public void open() {
        device.open();
    }

    @After
    public void destroy() {
        // Guarded because a test may already have destroyed the service itself; nulling it turns a
        // second call into a no-op.
        if (device.service != null) device.service.destroy();
        device.service = null;
    }

    /** Starts the keyboard and connects a client to its server, which binds a moment later. */
    void connect(int port) throws Exception {
        device.start();
        // Up to 50 tries with a fresh client each time; sleeping 200 ms after each failure gives
        // the server about 10 seconds to bind.
        for (int i = 0; i < 50 && (client == null || !client.isOpen()); i++) {
            client = new WebSocketClient(new URI("ws://localhost:" + port)) {
                public void onOpen(ServerHandshake handshake) {}
                public void onMessage(String message) { replies.add(message); }
                public void onClose(int code, String reason, boolean remote) {}
                public void onError(Exception e) {}
            };
            if (!client.connectBlocking()) Thread.sleep(200);
        }
        // Fails only if every try was refused.
        assertTrue("connected on port " + port, client.isOpen());
    }

    void send(String action, Object data) throws Exception {
        // JSONObject.put with null data drops the key, so actions without data send the action
        // alone.
        client.send(new JSONObject().put("action", action).put("data", data).toString());
    }

    /** Lets the main looper deliver what the server sent until the condition holds, for 5 seconds at most. */
    static void await(BooleanSupplier condition) throws Exception {
        // 100 rounds of 50 ms; on timeout it returns quietly and leaves the caller's assertion to
        // fail.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    void assertField(String text) throws Exception {
        await(() -> text.equals(device.field.getText().toString()));
        assertEquals(text, device.field.getText().toString());
    }

    @Test
    public void servesOnDefaultPortAndFreesItWhenDestroyed() throws Exception {
        connect(19999);
        destroy();
        // Binding the same port succeeds only if destroying the service closed the server socket.
        new ServerSocket(19999, 1, InetAddress.getByName("localhost")).close();
    }

    @Test
    public void portInUseIsLoggedWithoutCrashingTheServerThread() throws Exception {
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        // Collects exceptions that escape any thread, including the server thread.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try (ServerSocket taken = new ServerSocket(19999, 1, InetAddress.getByName("localhost"))) {
            device.start();
            // Waits until no WSConnector thread remains, that is, until the server thread has
            // ended after failing to bind.
            await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof WSConnector));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
        // The bind failure must have been handled inside the thread, not thrown out of it.
        assertEquals(List.of(), uncaught);
    }

    @Test
    public void imePropertiesSetsThePort() throws Exception {
        // The keyboard reads its port from this file in external storage, so the file is written
        // before connect starts the service.
        Files.writeString(new File(Environment.getExternalStorageDirectory(), "ime.properties").toPath(), "port=20123\n");
        connect(20123);
    }

    @Test
    public void inputText() throws Exception {
        connect(19999);
        send("ADB_INPUT_TEXT", "Hello");
        assertField("Hello");
    }

    @Test
    public void inputChars() throws Exception {
        connect(19999);
        // These are code points, not UTF-16 units: 128512 lies above 0xFFFF and so arrives as the
        // surrogate pair in the expected text.
        send("ADB_INPUT_CHARS", new JSONArray("[72, 105, 128512]"));
        assertField("Hi\uD83D\uDE00");
    }

    @Test
    public void inputBase64() throws Exception {
        connect(19999);
        send("ADB_INPUT_B64", "w6l0w6k=");
        assertField("\u00e9t\u00e9");
    }

    @Test
    public void inputKeyCode() throws Exception {
        connect(19999);
        // Key code 29 types the letter a.
        send("ADB_INPUT_CODE", "29");
        assertField("a");
    }

    @Test
    public void inputMetaKeyCodes() throws Exception {
        connect(19999);
        // Pairs of meta state and key code: meta 1 (shift) with 29 gives A, and meta 0 with 30
        // gives b.
        send("ADB_INPUT_MCODE", new JSONArray("[1, 29, 0, 30]"));
        assertField("Ab");
    }

    @Test
    public void editorAction() throws Exception {
        AtomicInteger received = new AtomicInteger();
        device.field.setOnEditorActionListener((view, action, event) -> { received.set(action); return true; });
        connect(19999);
        // Action code 6 is IME_ACTION_DONE, which the field's listener receives.
        send("ADB_EDITOR_CODE", "6");
        await(() -> received.get() == EditorInfo.IME_ACTION_DONE);
        assertEquals(EditorInfo.IME_ACTION_DONE, received.get());
    }

    @Test
    public void clearTextOnBothSidesOfTheCursor() throws Exception {
        device.field.setText("Hello");
        // A cursor at 2 leaves text on both sides, so clearing must remove what lies before and
        // after it.
        device.field.setSelection(2);
        connect(19999);
        send("ADB_CLEAR_TEXT", null);
        assertField("");
        device.field.setText("Hello"); // again in an editor that gives no extracted text
        device.field.setSelection(2);
        EditorInfo info = new EditorInfo();
        // Restarts input on a wrapper whose getExtractedText returns null, so the second clear
        // must succeed without extracted text.
        device.service.get().onCreateInputMethodInterface().restartInput(
                new InputConnectionWrapper(device.field.onCreateInputConnection(info), false) {
                    public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) { return null; }
                }, info);
        send("ADB_CLEAR_TEXT", null);
        assertField("");
    }

    @Test
    public void editorInfoOfTheFocusedField() throws Exception {
        int type = android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PERSON_NAME;
        device.field.setInputType(type);
        device.field.setHint("Your name");
        connect(19999);
        send("ADB_GET_EDITOR_INFO", null);
        // poll gives null after 5 seconds without a reply, and the JSONObject constructor then
        // fails the test.
        JSONObject info = new JSONObject(replies.poll(5, TimeUnit.SECONDS));
        assertEquals("PERSON_NAME", info.getString("inputType"));
        // inputTypeNumber carries the raw bits, while inputType carries the name.
        assertEquals(type, info.getInt("inputTypeNumber"));
        assertEquals("Your name", info.getString("hintText"));
    }

    @Test
    public void badMessagesAreLoggedAndTheServerGoesOn() throws Exception {
        connect(19999);
        send("NOPE", "x");
        // An unknown action is answered with a message rather than dropped.
        assertEquals("unknown action: NOPE", replies.poll(5, TimeUnit.SECONDS));
        // Neither invalid JSON nor a message without data stops the server, as the valid message
        // sent after them still lands.
        client.send("not json");
        client.send("{\"action\": \"ADB_INPUT_TEXT\"}");
        send("ADB_INPUT_TEXT", "ok");
        assertField("ok");
        // Each of the two malformed messages logs one json error under CustomIME.TAG; the unknown
        // action adds none.
        assertEquals(2, ShadowLog.getLogsForTag(CustomIME.TAG).stream().filter(l -> l.msg.equals("json error")).count());
    }
}
