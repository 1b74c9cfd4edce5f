package com.soltatro.android.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.google.zxing.client.android.Intents;
import com.soltatro.android.BoxEngineService;
import com.soltatro.android.XrayEngineService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * The host's part that Robolectric lacks, in one place for the start example and the tests: it
 * installs the host stand-ins (the AndroidKeyStore, the backend, Google's credential provider,
 * a validated Wi-Fi network, a camera, the engines' processes; through robolectric.properties
 * the DNS, VPN, descriptor and native engine stand-ins), runs started services as the system
 * does, answers for the camera, and starts the app as a new process would.
 */
public final class Host {
    private static final Map<String, ServiceController<? extends Service>> SERVICES = new HashMap<>();

    private Host() {}

    /** Call before the app starts, in each test and in the start example. */
    public static void install() {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreStandIn());
        }
        Backend.start();
        Application app = RuntimeEnvironment.getApplication();
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        ServiceInfo google = new ServiceInfo();
        google.packageName = app.getPackageName();
        google.name = GoogleCredentialStandIn.class.getName();
        google.metaData = new Bundle();
        google.metaData.putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", google.name);
        shadowOf(app.getPackageManager()).addOrUpdateService(google);
        googleAccount("", false);
        network(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        // With this, onServiceConnected runs inside bindService itself, while Android delivers it
        // later on the main thread.
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        EngineProcesses.install(app, XrayEngineService.class, 2001);
        EngineProcesses.install(app, BoxEngineService.class, 2002);
        NativeEngineStandIn.xray = NativeEngineStandIn.box = null;
        SERVICES.clear();
        restart();
    }

    /** The device is a TV (the leanback feature), or a phone. */
    public static void tv(boolean tv) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .setSystemFeature(PackageManager.FEATURE_LEANBACK, tv);
    }

    /** The camera's answer to the scan the activity asked for last: a QR code with these contents. */
    public static void camera(Activity activity, String contents) {
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent()
            .putExtra(Intents.Scan.RESULT, contents).putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Robolectric's network as a validated Wi-Fi with internet, or as one without. */
    public static void network(boolean validatedWifi) {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        for (int capability : new int[] {NetworkCapabilities.NET_CAPABILITY_INTERNET,
            NetworkCapabilities.NET_CAPABILITY_NOT_VPN, NetworkCapabilities.NET_CAPABILITY_VALIDATED}) {
            // Without validatedWifi, the network still shows Wi-Fi, only without these
            // capabilities; a device with no network gives null from getActiveNetwork instead.
            if (validatedWifi) shadowOf(wifi).addCapability(capability);
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
    }

    /**
     * The system's part for started services: each started intent reaches the one instance of its
     * service, created on first use; a service that stopped itself is destroyed.
     */
    @SuppressWarnings("unchecked")
    static void system() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = SERVICES.get(name);
            try {
                if (controller == null) SERVICES.put(name, controller = Robolectric.buildService(
                    (Class<? extends Service>) Class.forName(name), intent).create());
            } catch (ClassNotFoundException missing) {
                throw new IllegalStateException(missing);
            }
            // The start id passed is the count of running services, not the per-service counter
            // Android raises on every start, so stopSelf(startId) can act differently.
            controller.withIntent(intent).startCommand(0, SERVICES.size());
        }
        // A service that stopped itself is destroyed only when this runs, not as soon as it stops,
        // as Android would do.
        SERVICES.values().removeIf(controller -> {
            if (!shadowOf(controller.get()).isStoppedBySelf()) return false;
            controller.destroy();
            return true;
        });
    }

    /** The system stops a running service, as when it ends the app's VPN. */
    public static void stopService(Class<? extends Service> service) {
        ServiceController<? extends Service> controller = SERVICES.remove(service.getName());
        if (controller != null) controller.destroy();
    }

    /** The config the engine ("xray" or "box") runs, or "" while it runs none. */
    public static String engineConfig(String engine) {
        String config = "xray".equals(engine) ? NativeEngineStandIn.xray : NativeEngineStandIn.box;
        return config == null ? "" : config;
    }

    /** The running instance of a started service, or null. */
    public static Service service(Class<? extends Service> service) {
        ServiceController<? extends Service> controller = SERVICES.get(service.getName());
        return controller == null ? null : controller.get();
    }

    /** The Google account the person picks in Google's sign-in sheet, or a dismissal of it. */
    public static void googleAccount(String email, boolean cancel) {
        GoogleCredentialStandIn.account = email;
        GoogleCredentialStandIn.cancel = cancel;
    }

    /** What a process restart drops: the app's static state. */
    public static void restart() {
        set("com.soltatro.android.Api", "shared", null);
        set("com.soltatro.android.SoltaTroService", "mode", 0);
        set("com.soltatro.android.SoltaTroService", "ended", "");
        set("com.soltatro.android.SoltaTroService", "physical", null);
        set("com.soltatro.android.LanguageSync", "running", false);
        set("com.soltatro.android.LanguageSync", "rerun", false);
        set("com.soltatro.android.LanguageSync", "checkedAt", 0L);
        set("com.soltatro.android.LanguageSync", "checkedAccount", "");
        set("com.soltatro.android.LanguageSync", "reportedFailure", "");
    }

    static void set(String className, String field, Object value) {
        try {
            Field target = Class.forName(className).getDeclaredField(field);
            target.setAccessible(true);
            target.set(null, value);
        } catch (ReflectiveOperationException missing) {
            throw new IllegalStateException(missing);
        }
    }

    /**
     * Runs the main looper until the condition holds, while background work goes on; its clock
     * moves on as the real one does.
     */
    public static void until(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            system();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("Timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException interrupted) {
                throw new AssertionError(interrupted);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Clicks the shown view whose text or description is the given one. */
    public static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("Not shown: " + text + " in " + texts(activity));
        // Disabled views are found and clicked here too, while a person's tap on a disabled view
        // does nothing.
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the shown field with this hint. */
    public static void type(Activity activity, String hint, String text) {
        View view = find(activity.getWindow().getDecorView(), hint);
        if (!(view instanceof EditText)) throw new AssertionError("No field " + hint + " in " + texts(activity));
        ((EditText) view).setText(text);
    }

    /** Clicks a button of the dialog shown last. */
    public static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the dialog shown last, or "" when none shows. */
    public static String dialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (text.equals(String.valueOf(view.getContentDescription()))
            || view instanceof TextView && (text.contentEquals(((TextView) view).getText())
                || text.equals(String.valueOf(((TextView) view).getHint())))) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                View found = find(group.getChildAt(index), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The texts shown under a view, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) texts.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) collect(group.getChildAt(index), texts);
        }
    }
}
