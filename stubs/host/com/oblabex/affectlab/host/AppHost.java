/*
 * Stand-in for the Android device: Robolectric is the host. It creates the application, launches
 * the launcher activity, runs the main looper in step with real time, follows every activity and
 * service the app starts, prints each screen it reaches and saves a PNG of it under target/screens.
 * The backend stand-in (stubs/server) is started first and made the JVM's HTTP/HTTPS proxy, unless
 * -Dhost.backend=false. Robolectric's media player gives every clip -Dhost.mediaSeconds (default 3,
 * the length of the bundled asset; it fetches no clip's URL). The user's touches come from -Dhost.actions, from the third second on, one second apart, split
 * by ';': "type VIEW_ID TEXT", "click VIEW_ID", "item LIST_ID POSITION", "button positive|negative"
 * (of the showing dialog), "notification ID ACTION_TITLE" (taps that action of the posted notification,
 * as the notification shade does), "back", "wait SECONDS". As the system does, it answers runtime
 * permission requests (granted; -Dhost.grant=false denies) and the screen-capture consent (accepted),
 * binds services to their one instance, destroys a service that stopped itself, prints each
 * notification as it is posted and cancelled, and encodes what a MediaRecorder records (Encoder).
 * Run with: mvn -B -q test -Dtest=AppHost -Dhost.seconds=N -Dhost.actions="..."
 */
package com.oblabex.affectlab.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.oblabex.backend.BackendServer;

import com.oblabex.affectlab.Activities.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.Binding.class, AppHost.Encoder.class})
public class AppHost {
    private static AppHost current;
    private final Set<Intent> bound = Collections.newSetFromMap(new IdentityHashMap<>());
    private static final long STEP_MS = 50;
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final File screens = new File("target/screens");
    private Application app;
    private Dialog lastDialog;
    private Map<Integer, Notification> notified = new HashMap<>();
    private int toasts;
    private int screenCount;

    @Test
    public void run() throws Exception {
        current = this;
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false); // as a device
        HeadsetStandIn.attach();
        // Every clip the app plays (the bundled asset, a test's URL, which it does not fetch) is this long.
        int mediaMs = (int) (Double.parseDouble(System.getProperty("host.mediaSeconds", "3")) * 1000);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(mediaMs, 100));
        app = RuntimeEnvironment.getApplication();
        screens.mkdirs();
        if (!"false".equals(System.getProperty("host.backend"))) {
            BackendServer backend = BackendServer.start(0, Paths.get("stubs/server/backend-data.json"),
                    Files.createDirectories(Paths.get("target/backend-store")));
            backend.useAsProxy();
            System.out.println("host: backend stand-in on 127.0.0.1:" + backend.port());
        }
        String[] actions = System.getProperty("host.actions", "").trim().split("\\s*;\\s*");
        int done = actions[0].isEmpty() ? actions.length : 0;
        long nextAction = 3000;
        System.out.println("host: application " + app.getClass().getName());
        show(Robolectric.buildActivity(SplashScreen.class, new Intent(app, SplashScreen.class)).setup());
        long end = Long.getLong("host.seconds", 10) * 1000;
        // The run ends as soon as no activity is left, even while services are still running. A
        // device would keep those services alive.
        for (long t = 0; t < end && !activities.isEmpty(); t += STEP_MS) {
            Thread.sleep(STEP_MS);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            follow();
            if (done < actions.length && t >= nextAction) {
                nextAction = t + 1000 + act(actions[done++]);
                follow();
            }
        }
        System.out.println("host: stopped after " + end / 1000 + " s");
    }

    private void follow() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!bound.remove(intent)) service(intent).withIntent(intent).startCommand(0, 1);
        }
        // A service that stopped itself is destroyed here even while a connection is still bound
        // to it. Android destroys a started and bound service only once it is stopped and its last
        // bound client has gone.
        services.values().removeIf(service -> shadowOf(service.get()).isStoppedBySelf() && destroyed(service));
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> stopped = services.remove(intent.getComponent().getClassName());
            if (stopped != null) {
                stopped.destroy();
                System.out.println("host: service " + intent.getComponent().getClassName() + " destroyed");
            }
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (answer(intent)) continue;
            if (intent.getComponent() == null) {
                System.out.println("host: outside this app: " + intent);
                continue;
            }
            // The previous screen is paused and stopped before the new one is created. On a device
            // it is paused first, but stopped only after the new activity is shown.
            if (!activities.isEmpty()) activities.peek().pause().stop();
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            show(Robolectric.buildActivity(type, intent).setup());
        }
        while (!activities.isEmpty() && activities.peek().get().isFinishing()) {
            activities.pop().pause().stop().destroy();
            if (!activities.isEmpty()) {
                if (activities.peek().get().isFinishing()) continue;
                activities.peek().restart().resume();
                save(activities.peek().get().getClass().getSimpleName());
            }
        }
        if (ShadowToast.shownToastCount() != toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("host: toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
        }
        Map<Integer, Notification> posted = new HashMap<>();
        for (StatusBarNotification shown : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            posted.put(shown.getId(), shown.getNotification());
            if (notified.get(shown.getId()) != shown.getNotification()) {
                System.out.println("host: notification " + shown.getId() + " \""
                        + shown.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE) + "\" posted");
            }
        }
        notified.keySet().stream().filter(id -> !posted.containsKey(id))
                .forEach(id -> System.out.println("host: notification " + id + " cancelled"));
        notified = posted;
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog != lastDialog && dialog.isShowing() && !activities.isEmpty()) {
            lastDialog = dialog;
            TextView message = dialog.findViewById(android.R.id.message);
            System.out.println("host: dialog \"" + (message == null ? "" : message.getText()) + "\"");
            save(activities.peek().get().getClass().getSimpleName() + "-dialog");
        }
    }

    private static boolean destroyed(ServiceController<? extends Service> service) {
        service.destroy();
        System.out.println("host: service " + service.get().getClass().getName() + " stopped itself, destroyed");
        return true;
    }

    /** The service's one instance, created on its first start or bind. */
    private ServiceController<? extends Service> service(Intent intent) throws ClassNotFoundException {
        String name = intent.getComponent().getClassName();
        if (!services.containsKey(name)) {
            Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
            services.put(name, Robolectric.buildService(type, intent).create());
            System.out.println("host: service " + name + " created");
        }
        return services.get(name);
    }

    /** Binds a connection, as a device does, to the service's one instance: Robolectric alone gives it a null binder. */
    @Implements(Instrumentation.class)
    public static class Binding extends ShadowInstrumentation {
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            try {
                Service service = current.service(intent).get();
                shadowOf(current.app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            current.bound.add(intent); // Robolectric lists a bind with the started services
            return super.bindService(intent, connection, flags);
        }
    }

    /**
     * The device's encoder behind MediaRecorder, which Robolectric leaves out: while it records, it
     * writes the screen as the host draws it (each window, scaled to the video size) into the output
     * the app gave it, one JPEG frame a second from the start, so the file is a motion-JPEG stream.
     */
    @Implements(MediaRecorder.class)
    public static class Encoder extends ShadowMediaRecorder {
        private final Handler clock = new Handler(Looper.getMainLooper());
        private FileOutputStream output;

        @Override
        protected void setOutputFile(FileDescriptor descriptor) {
            super.setOutputFile(descriptor);
            try { // the encoder keeps its own handle on the file, as the device's dup() of the descriptor does
                Field fd = FileDescriptor.class.getDeclaredField("fd");
                fd.setAccessible(true);
                output = new FileOutputStream("/proc/self/fd/" + fd.getInt(descriptor));
            } catch (ReflectiveOperationException | IOException e) {
                throw new IllegalStateException("Cannot open the recording's output", e);
            }
        }

        @Override
        protected void start() {
            super.start();
            frame();
        }

        private void frame() {
            DisplayMetrics screen = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
            Bitmap bitmap = Bitmap.createBitmap(getVideoWidth(), getVideoHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.scale((float) getVideoWidth() / screen.widthPixels, (float) getVideoHeight() / screen.heightPixels);
            for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
                canvas.save();
                canvas.translate((screen.widthPixels - window.getWidth()) / 2f, (screen.heightPixels - window.getHeight()) / 2f);
                window.draw(canvas);
                canvas.restore();
            }
            // Every frame is a JPEG written once a second, whatever output format, encoder and
            // frame rate the app set on the MediaRecorder. On a device those settings decide what
            // is written.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, output);
            clock.postDelayed(this::frame, 1000);
        }

        @Override
        protected void stop() {
            super.stop();
            close();
        }

        @Override
        protected void release() {
            super.release();
            close();
        }

        private void close() {
            clock.removeCallbacksAndMessages(null);
            try {
                if (output != null) output.close();
            } catch (IOException e) {
                throw new IllegalStateException("Cannot close the recording", e);
            }
            output = null;
        }
    }

    /**
     * Answers, as the system's dialogs do, a runtime permission request (granted; -Dhost.grant=false
     * denies) and the screen-capture consent (accepted, with a projection token), to the top screen.
     */
    private boolean answer(Intent intent) {
        Intent result = new Intent();
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            String[] names = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            boolean grant = !"false".equals(System.getProperty("host.grant"));
            if (grant) shadowOf(app).grantPermissions(names);
            int[] results = new int[names.length];
            Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            result.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
            System.out.println("host: permission " + Arrays.toString(names) + (grant ? " granted" : " denied"));
        } else if (intent.filterEquals(app.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent())) {
            Bundle token = new Bundle();
            token.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Binder());
            result.putExtras(token);
            System.out.println("host: screen capture accepted");
        } else {
            return false;
        }
        shadowOf(activities.peek().get()).receiveResult(intent, Activity.RESULT_OK, result);
        return true;
    }

    /** Does one user step; returns extra milliseconds to wait before the next one. */
    private long act(String action) throws PendingIntent.CanceledException {
        String[] words = action.split("\\s+", 3);
        System.out.println("host: user " + action);
        Activity activity = activities.peek().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        boolean onDialog = dialog != null && dialog.isShowing();
        switch (words[0]) {
            case "wait":
                return Long.parseLong(words[1]) * 1000;
            case "back":
                // Back goes straight to the activity's onBackPressed, even while a dialog shows.
                // On a device the back key reaches the focused dialog first, which cancels it.
                activity.onBackPressed();
                return 0;
            case "notification":
                Notification shown = notified.get(Integer.parseInt(words[1]));
                for (Notification.Action choice : shown == null || shown.actions == null ? new Notification.Action[0] : shown.actions) {
                    if (choice.title.toString().equals(words[2])) {
                        choice.actionIntent.send();
                        return 0;
                    }
                }
                System.out.println("host: no action " + words[2] + " on notification " + words[1]);
                return 0;
            case "button":
                ((AlertDialog) dialog).getButton("positive".equals(words[1])
                        ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
                return 0;
            default:
                // type replaces the whole text with one setText, so text watchers see a single
                // change, whereas a device keyboard enters characters one by one. click and item
                // call performClick directly, with no touch events.
                int id = app.getResources().getIdentifier(words[1], "id", app.getPackageName());
                View view = onDialog && dialog.findViewById(id) != null ? dialog.findViewById(id) : activity.findViewById(id);
                if (view == null) {
                    System.out.println("host: no view " + words[1] + " on this screen");
                } else if ("type".equals(words[0])) {
                    ((TextView) view).setText(words.length > 2 ? words[2] : "");
                } else if ("item".equals(words[0])) {
                    ((RecyclerView) view).findViewHolderForAdapterPosition(Integer.parseInt(words[2])).itemView.performClick();
                } else {
                    view.performClick();
                }
                save(activity.getClass().getSimpleName() + "-" + words[1]);
                return 0;
        }
    }

    private void show(ActivityController<? extends Activity> controller) {
        activities.push(controller);
        System.out.println("host: screen " + controller.get().getClass().getName());
        save(controller.get().getClass().getSimpleName());
    }

    /** Draws the top activity, and the showing dialog over it, into a PNG. */
    private void save(String name) {
        View root = activities.peek().get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && name.endsWith("-dialog")) {
            View top = dialog.getWindow().getDecorView();
            if (top.getWidth() == 0) {
                top.measure(View.MeasureSpec.makeMeasureSpec(bitmap.getWidth() * 9 / 10, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(bitmap.getHeight(), View.MeasureSpec.AT_MOST));
                top.layout(0, 0, top.getMeasuredWidth(), top.getMeasuredHeight());
            }
            canvas.drawColor(Color.argb(128, 0, 0, 0));
            canvas.translate((bitmap.getWidth() - top.getWidth()) / 2f, (bitmap.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        File file = new File(screens, String.format("%02d-%s.png", ++screenCount, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            System.out.println("host: saved " + file.getPath());
        } catch (Exception e) {
            System.out.println("host: could not save " + file + ": " + e);
        }
    }
}
