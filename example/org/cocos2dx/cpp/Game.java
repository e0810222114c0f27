/*
 * Runs the game's activity under Robolectric from a script of calls. start() routes the billing
 * bind intent to a PlayStore service object and brings AppActivity to resumed. run() then passes
 * each script line to line(), which either steps the activity lifecycle, delivers a host event, or
 * calls a static plugin method by reflection through call(). Each line ends by idling the main
 * looper, so posted work such as IabHelper's async operations and the callbacks into Native finish
 * before the next line starts; a line that throws is printed and the script goes on.
 */
package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.android.vending.billing.PlayStore;
import com.brareto.Chartboost.BraretoChartboost;
import com.brareto.Facebook.BraretoFacebook;
import com.brareto.FacebookAds.BraretoFacebookAds;
import com.brareto.Firebase.BraretoFirebase;
import com.brareto.IAP.BraretoIAP;
import com.brareto.OneSignal.BraretoOneSignal;
import com.brareto.UnityAds.BraretoUnityAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the game's activity and runs a calls file, one line at a time, as the game's C++ and its
 * player would: NAME ARG ... calls a plugin's static entry point, and start, resume, pause, stop,
 * back, result, product and tap act as the host. After each line, what the main looper holds runs.
 */
@RunWith(RobolectricTestRunner.class)
public class Game {
    /**
     * call() searches these classes in this order and takes the first match, so a method name
     * declared static in two plugins resolves to the one listed earlier.
     */
    private static final Class<?>[] PLUGINS = {BraretoIAP.class, BraretoFacebook.class, BraretoFacebookAds.class,
            BraretoChartboost.class, BraretoFirebase.class, BraretoOneSignal.class, BraretoUnityAds.class};

    /**
     * Kept after start() so later script lines move this same activity through its lifecycle.
     */
    public ActivityController<AppActivity> controller;
    public AppActivity activity;
    /**
     * The object the billing bind intent resolves to; product lines add items to it.
     */
    public PlayStore store;

    /** Creates, starts and resumes the game's activity, with the Play Store stand-in bindable. */
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        store = new PlayStore(app);
        // This intent must carry the same action and package that IabHelper.startSetup binds with,
        // so that its bindService reaches store.
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(billing,
                new ComponentName("com.android.vending", PlayStore.class.getName()), store);
        // create, start and resume run in that order; AppActivity.onCreate builds the wrapper
        // before onStart and onResume forward to it.
        controller = Robolectric.buildActivity(AppActivity.class).create().start().resume();
        activity = controller.get();
        // Runs whatever the lifecycle calls posted to the main looper before the first script
        // line.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        // Log output goes to stdout, interleaved with the '>' echo of each line, '=' return values
        // and '!' errors.
        ShadowLog.stream = System.out;
        start();
        // The script path comes from the calls system property; if it is unset, Paths.get(null)
        // throws and the test fails before any line runs.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                line(line);
            } catch (Exception e) {
                // Reflection wraps a plugin's own exception in InvocationTargetException, so its
                // cause is what gets printed.
                System.out.println("! " + (e instanceof InvocationTargetException ? e.getCause() : e));
            }
        }
    }

    /** Runs one line, then what the main looper holds; returns the entry point's value, if any. */
    public Object line(String line) throws Exception {
        // Splits off only the first word; rest keeps its inner spaces. Example: 'product sku1
        // extra' gives words[0] 'product' and rest 'sku1 extra'.
        String[] words = line.trim().split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        Object value = null;
        switch (words[0]) {
            case "start": controller.start(); break;
            case "resume": controller.resume(); break;
            case "pause": controller.pause(); break;
            case "stop": controller.stop(); break;
            // AppActivity hands the back key to the wrapper without calling super.
            case "back": activity.onBackPressed(); break;
            // Expects 'result REQUEST RESULT', e.g. 'result 10001 -1' delivers RESULT_OK for
            // request 10001 with null data; a missing second number or a non-number throws and is
            // printed by run().
            case "result": result(Integer.parseInt(rest.split(" ")[0]), Integer.parseInt(rest.split(" ")[1]), null); break;
            case "product": store.addProduct(rest); break;
            case "tap": tap(); break;
            // Any other first word names a plugin entry point.
            default: value = call(words[0], rest);
        }
        // Lets posted work, such as an async billing query and its listener, finish before the
        // next line.
        shadowOf(Looper.getMainLooper()).idle();
        return value;
    }

    /** The screen started for requestCode finishes with resultCode and data. */
    public void result(int requestCode, int resultCode, Intent data) {
        // Goes through the activity, so AppActivity forwards the result to the wrapper.
        shadowOf(activity).callOnActivityResult(requestCode, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the notification with the highest id, taken as the newest; with none active it does
     * nothing.
     */
    private void tap() throws Exception {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification newest = null;
        // Strictly greater, so among equal ids the first one listed is kept.
        for (StatusBarNotification n : manager.getActiveNotifications()) {
            if (newest == null || n.getId() > newest.getId()) newest = n;
        }
        if (newest != null) newest.getNotification().contentIntent.send();
    }

    /**
     * Converts the words of rest to the method's parameter types: boolean through
     * Boolean.parseBoolean, int through Integer.parseInt, anything else passed as the String.
     */
    private static Object call(String name, String rest) throws Exception {
        for (Class<?> plugin : PLUGINS) {
            for (Method method : plugin.getMethods()) {
                if (!method.getName().equals(name) || !Modifier.isStatic(method.getModifiers())) continue;
                Class<?>[] types = method.getParameterTypes();
                // At most one piece per parameter, so the last parameter takes the remainder with
                // its spaces. Example: for (String, String) and rest 'a b c', the args are 'a' and
                // 'b c'. Missing words become empty strings, which parse to false for boolean but
                // throw NumberFormatException for int.
                String[] words = types.length == 0 ? new String[0] : rest.split(" ", types.length);
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    String word = i < words.length ? words[i] : "";
                    args[i] = types[i] == boolean.class ? (Object) Boolean.parseBoolean(word)
                            : types[i] == int.class ? (Object) Integer.parseInt(word) : word;
                }
                Object value = method.invoke(null, args);
                // Only non-void results are echoed; a void method's null is still returned.
                if (method.getReturnType() != void.class) System.out.println("= " + value);
                return value;
            }
        }
        // Reached when no listed plugin has a public static method of that name.
        throw new IllegalArgumentException("no plugin entry point " + name);
    }
}
