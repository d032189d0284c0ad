package examples;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.KeyEvent;

import static org.robolectric.Shadows.shadowOf;

import app.rfid.tags.ByteUtils;

import com.evretor.caenrfidapi_plugin_example.MainActivity;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import sim.SimulatedReader;
import sim.UsbLink;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The channel console: plays the Flutter app's Dart side. It switches the simulated reader on,
 * starts MainActivity under Robolectric, then reads lines from standard input (or the file named as
 * the first argument) and prints every reply and event, idling the main looper while it waits.
 *
 * <pre>
 * call &lt;channel&gt; &lt;method&gt; [json arguments]
 * listen &lt;channel&gt; [json]    cancel &lt;channel&gt; [json]
 * tag &lt;epcHex&gt; [tid=&lt;hex&gt;] [user=&lt;hex&gt;] [sensor=&lt;0|1|2&gt;]
 * key down|up &lt;keyCode&gt;
 * grant all|none
 * wait &lt;seconds&gt;
 * </pre>
 * A notification that the app posts prints as "notification &lt;title&gt;: &lt;text&gt;".
 */
public class ChannelConsole {
    public static void main(String[] args) {
        // A system property, since Robolectric loads the session in a class loader of its own.
        if (args.length > 0 && !args[0].isEmpty()) {
            System.setProperty("console.input", args[0]);
        }
        Result result = new JUnitCore().run(Session.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    static synchronized void print(String line) {
        System.out.println(line);
        System.out.flush();
    }

    /** Plays the Dart side of one call: prints the reply and marks it arrived. */
    static class Reply implements MethodChannel.Result {
        final String method;
        final AtomicBoolean done = new AtomicBoolean(false);

        Reply(String method) {
            this.method = method;
        }

        void finish(String text) {
            print(method + " -> " + text);
            done.set(true);
        }

        @Override
        public void success(Object result) {
            finish(String.valueOf(result));
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            finish("error " + errorCode + " " + errorMessage + " " + errorDetails);
        }

        @Override
        public void notImplemented() {
            finish("not implemented");
        }
    }

    /** Plays the Dart side of an event stream: prints each event and error. */
    static class Sink implements EventChannel.EventSink {
        final String channel;

        Sink(String channel) {
            this.channel = channel;
        }

        @Override
        public void success(Object event) {
            print(channel + " event " + event);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            print(channel + " error " + errorCode + " " + errorMessage + " " + errorDetails);
        }
    }

    /**
     * JSON objects become HashMap, arrays ArrayList, numbers Integer where they fit. An object key
     * written "#n" becomes the Integer n, as the Dart side sends integer keys.
     */
    static Object fromJson(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            HashMap<Object, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key.matches("#-?\\d+") ? (Object) Integer.valueOf(key.substring(1)) : key, fromJson(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        if (value == JSONObject.NULL) {
            return null;
        }
        return value;
    }

    static Object parseArguments(String[] words, int from) throws Exception {
        if (words.length <= from) {
            return null;
        }
        String json = String.join(" ", Arrays.copyOfRange(words, from, words.length));
        return fromJson(new JSONTokener(json).nextValue());
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        ActivityController<MainActivity> controller;
        MainActivity activity;
        SimulatedReader reader;
        final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        final Set<Notification> shown = Collections.newSetFromMap(new IdentityHashMap<>());
        static final String END = "\u0000end";

        @Test
        public void run() throws Exception {
            reader = SimulatedReader.switchOn();
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            activity = controller.get();
            Thread input = new Thread(this::readInput, "console-input");
            input.setDaemon(true);
            input.start();
            while (true) {
                String line = lines.poll(10, TimeUnit.MILLISECONDS);
                if (line == null) {
                    idle();
                    continue;
                }
                if (line == END) {
                    break;
                }
                try {
                    handle(line.trim());
                } catch (Exception e) {
                    print("console: " + line.trim() + " failed: " + e);
                }
                idle();
            }
            idleFor(500);
        }

        void readInput() {
            String inputFile = System.getProperty("console.input");
            try (Reader source = inputFile == null ? new InputStreamReader(System.in) : new FileReader(inputFile);
                 BufferedReader reader = new BufferedReader(source)) {
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.put(line);
                }
            } catch (IOException | InterruptedException e) {
                print("console: input failed: " + e);
            }
            lines.add(END);
        }

        void idle() {
            shadowOf(Looper.getMainLooper()).idle();
            NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            for (Notification notification : shadowOf(manager).getAllNotifications()) {
                if (shown.add(notification)) {
                    print("notification " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                            + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
                }
            }
        }

        void idleFor(long millis) throws InterruptedException {
            long end = System.currentTimeMillis() + millis;
            while (System.currentTimeMillis() < end) {
                idle();
                Thread.sleep(10);
            }
            idle();
        }

        Object handler(String channel) {
            return activity.engine.messenger.getMessageHandler(channel);
        }

        void handle(String line) throws Exception {
            if (line.isEmpty() || line.startsWith("#")) {
                return;
            }
            String[] words = line.split("\\s+");
            switch (words[0]) {
                case "call":
                    call(words[1], words[2], parseArguments(words, 3));
                    break;
                case "listen":
                case "cancel":
                    stream(words[0], words[1], parseArguments(words, 2));
                    break;
                case "tag":
                    placeTag(words);
                    break;
                case "key":
                    int code = Integer.parseInt(words[2]);
                    int action = words[1].equals("down") ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP;
                    activity.dispatchKeyEvent(new KeyEvent(action, code));
                    break;
                case "grant":
                    grant(words[1].equals("all"));
                    break;
                case "wait":
                    idleFor((long) (Double.parseDouble(words[1]) * 1000));
                    break;
                default:
                    print("console: unknown line: " + line);
            }
        }

        void call(String channel, String method, Object arguments) throws Exception {
            Object handler = handler(channel);
            Reply reply = new Reply(method);
            if (handler instanceof MethodChannel.MethodCallHandler) {
                ((MethodChannel.MethodCallHandler) handler).onMethodCall(new MethodCall(method, arguments), reply);
            } else {
                print("console: no method channel " + channel);
                return;
            }
            long end = System.currentTimeMillis() + 60_000;
            while (!reply.done.get() && System.currentTimeMillis() < end) {
                // A grant line that comes next answers the USB permission request the call waits on.
                String next = lines.peek();
                if (next != null && next.trim().startsWith("grant") && UsbLink.permissionPending()) {
                    handle(lines.poll().trim());
                }
                idle();
                Thread.sleep(5);
            }
            if (!reply.done.get()) {
                print(method + " -> no reply");
            }
        }

        void stream(String verb, String channel, Object arguments) {
            Object handler = handler(channel);
            if (!(handler instanceof EventChannel.StreamHandler)) {
                print("console: no event channel " + channel);
                return;
            }
            if (verb.equals("listen")) {
                ((EventChannel.StreamHandler) handler).onListen(arguments, new Sink(channel));
            } else {
                ((EventChannel.StreamHandler) handler).onCancel(arguments);
            }
        }

        /** Places a tag in the simulated reader's field; tid, user and sensor are optional. */
        void placeTag(String[] words) {
            Map<String, String> options = new HashMap<>();
            for (int i = 2; i < words.length; i++) {
                String[] option = words[i].split("=", 2);
                options.put(option[0], option[1]);
            }
            byte[] tid = options.containsKey("tid") ? ByteUtils.hexToBytes(options.get("tid")) : null;
            reader.addTag(ByteUtils.hexToBytes(words[1]), tid, ByteUtils.hexToBytes(options.get("user")),
                    Integer.parseInt(options.getOrDefault("sensor", "0")));
        }

        /** Answers a pending USB permission request, or else the last permission request, as a user would. */
        void grant(boolean all) {
            if (UsbLink.answerPermission(all)) {
                return;
            }
            ShadowActivity.PermissionsRequest request = shadowOf((Activity) activity).getLastRequestedPermission();
            if (request == null) {
                print("console: no permission request");
                return;
            }
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, all ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            if (all) {
                shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            }
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
    }
}
