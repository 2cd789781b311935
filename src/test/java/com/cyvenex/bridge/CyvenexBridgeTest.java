/*
 * Drives the Cordova bridge plugin end to end under Robolectric: each test launches the real
 * activity, opens the bridge with the page's init prompt, and calls actions through the same
 * native exec entry the page uses. Answers are compared as encoded message strings. They are read
 * either at once from exec, or later from the polled queue when a dialog or activity result must
 * arrive first. Permission and Bluetooth flows are finished by feeding fake dialog and activity
 * results back through the activity, so the plugin's own callbacks produce the queued answer. A
 * null from exec means the plugin has sent nothing yet.
 */
package com.cyvenex.bridge;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.JsPromptResult;

import com.cyvenex.selfservice.MainActivity;

import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.engine.SystemWebView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

/** Calls the bridge as the launched app's page does: cordova.exec through the web view's native API. */
@RunWith(RobolectricTestRunner.class)
public class CyvenexBridgeTest {
    /**
     * Expected payloads carry the leading "s" that marks a string in the encoded message, so they
     * compare directly with what exec and poll return.
     */
    private static final String CARD_READER_ERROR = "sThe minimum required version of Android is 8.0 to use card readers";
    private static final String REJECTED = "sPermission rejected by user in cordova scope";

    private MainActivity activity;
    private SystemWebView view;
    private CyvenexBridge bridge;
    private ExposedJsApi page;
    /**
     * Every exec and poll must pass this value, which the init prompt returned; it is set anew in
     * each test's launch.
     */
    private int secret;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        view = activity.findViewById(100);
        bridge = (CyvenexBridge) view.getCordovaWebView().getPluginManager().getPlugin("CyvenexBridge");
        // cordova.js opens the bridge with a prompt that answers its secret; bridge mode 0 queues answers until polled.
        JsPromptResult init = new JsPromptResult(result -> {});
        // Must run before any exec, because the secret read from the prompt's result is what exec
        // and retrieveJsMessages check.
        shadowOf(view).getWebChromeClient().onJsPrompt(view, "file:///android_asset/www/index.html", "", "gap_init:0", init);
        secret = Integer.parseInt(init.getStringResult());
        // The same object the page reaches as _cordovaNative, so calls here take the page's path
        // rather than calling the plugin directly.
        page = (ExposedJsApi) shadowOf(view).getJavascriptInterface("_cordovaNative");
    }

    /** Runs an action, its name as the callback id, and returns what the page receives at once. */
    private String exec(String action, String args) throws Exception {
        // Using the action as the callback id lets answer() rebuild the expected message from the
        // action name alone.
        return page.exec(secret, "CyvenexBridge", action, action, args);
    }

    /** Answers that reached the page later. */
    private String poll() throws Exception {
        // Returns null when the queue is empty, which the once-only test relies on.
        return page.retrieveJsMessages(secret, false);
    }

    /** One encoded answer, as the page reads it: success or failure, keepCallback, status, callback id, payload. */
    private static String answer(String action, String result, String payload) {
        // For example, answer("isBluetoothEnabled", "S01", "sfalse") builds "S01
        // isBluetoothEnabled sfalse", which is 29 characters long, and returns "29 S01
        // isBluetoothEnabled sfalse".
        String message = result + " " + action + " " + payload;
        return message.length() + " " + message;
    }

    private PermissionsRequest lastRequest() {
        return shadowOf(activity).getLastRequestedPermission();
    }

    /** The user's choice in Android's permission dialog, delivered as the dialog's result. */
    private void choose(PermissionsRequest request, int... grantResults) {
        Intent data = new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grantResults);
        // Dispatching through the activity's own permission-result path lets Cordova route the
        // result to the plugin, as it does for a real dialog.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data);
    }

    @Test
    public void launchedAppLoadsTheBridgeThatAnswersTheTerminalIsNotInitialized() throws Exception {
        assertEquals(answer("isStripeTerminalInitialized", "S01", "sfalse"), exec("isStripeTerminalInitialized", "[]"));
    }

    @Test
    public void cardReaderCallsAnswerTheMinimumVersionError() throws Exception {
        String[][] calls = {
            {"initializeStripeTerminal", "[]"}, {"startDiscoveringStripeTerminalReaders", "[]"},
            {"stopDiscoveringStripeTerminalReaders", "[]"}, {"connectBluetoothStripeTerminalReader", "[\"serial\",\"location\"]"},
            {"getConnectedStripeTerminalReader", "[]"}, {"disconnectStripeTerminalReader", "[]"},
            {"collectPaymentMethodUsingStripeTerminal", "[\"pi_secret\"]"},
            {"collectPaymentMethodForSetupIntentUsingStripeTerminal", "[\"seti_secret\"]"}};
        for (String[] call : calls) {
            // All eight actions must fail the same way, so a new card reader action that skips the
            // version check would break this loop.
            assertEquals(answer(call[0], "F09", CARD_READER_ERROR), exec(call[0], call[1]));
        }
    }

    @Test
    public void connectionTokenAnswersNothingOrTheJsonErrorWhenAnArgumentIsMissing() throws Exception {
        // With both arguments nothing comes back at once, while a missing second argument fails at
        // once with the JSON error.
        assertNull(exec("emitStripeTerminalConnectionToken", "[\"secret\",\"callback\"]"));
        assertEquals(answer("emitStripeTerminalConnectionToken", "F08", "sJSON error"), exec("emitStripeTerminalConnectionToken", "[\"secret\"]"));
    }

    @Test
    public void isBluetoothEnabledAnswersTheAdaptersState() throws Exception {
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        adapter.setEnabled(false);
        assertEquals(answer("isBluetoothEnabled", "S01", "sfalse"), exec("isBluetoothEnabled", "[]"));
        adapter.setEnabled(true);
        assertEquals(answer("isBluetoothEnabled", "S01", "strue"), exec("isBluetoothEnabled", "[]"));
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // With Bluetooth unsupported there is no default adapter, and the plugin answers a null
        // payload rather than true or false.
        assertEquals(answer("isBluetoothEnabled", "S01", "snull"), exec("isBluetoothEnabled", "[]"));
    }

    /** Granted already: success with no prompt. Else Android's prompt for the permission, answered by the user's choice or its cancel. */
    private void assertPermissionFlow(String action, String... permissions) throws Exception {
        // Granting first checks the fast path: an immediate success, and no permission request
        // recorded at all.
        shadowOf(activity.getApplication()).grantPermissions(permissions);
        assertEquals(answer(action, "S01", "sOK"), exec(action, "[]"));
        assertNull(lastRequest());

        shadowOf(activity.getApplication()).denyPermissions(permissions);
        // Once denied, exec returns nothing because the answer waits for the dialog; the request
        // must list exactly the permissions given.
        assertNull(exec(action, "[]"));
        assertArrayEquals(permissions, lastRequest().requestedPermissions);
        // A new int array is all zeros, and PERMISSION_GRANTED is 0, so this grants every
        // permission asked.
        int[] granted = new int[permissions.length];
        choose(lastRequest(), granted);
        assertEquals(answer(action, "S01", "sOK"), poll());

        assertNull(exec(action, "[]"));
        // Denying only the last permission shows that a single refusal rejects the whole request;
        // for Bluetooth, scan is granted and connect is refused.
        granted[permissions.length - 1] = PERMISSION_DENIED;
        choose(lastRequest(), granted);
        assertEquals(answer(action, "F09", REJECTED), poll());

        // An interrupted or cancelled dialog answers with no results, which grants nothing.
        assertNull(exec(action, "[]"));
        // Calling with no results sends empty arrays.
        choose(lastRequest());
        assertEquals(answer(action, "F09", REJECTED), poll());
    }

    @Test
    public void cameraPermissionIsAnsweredByTheUsersChoice() throws Exception {
        assertPermissionFlow("queryCameraPermission", Manifest.permission.CAMERA);
    }

    @Test
    public void preciseLocationPermissionIsAnsweredByTheUsersChoice() throws Exception {
        assertPermissionFlow("queryPreciseLocationPermission", Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void bluetoothPermissionFromAndroid12NeedsScanAndConnect() throws Exception {
        assertPermissionFlow("queryBluetoothPermission", Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    @Test
    public void bluetoothPermissionBelowAndroid12AsksToEnableBluetooth() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // Setting the version to R (API 30) takes the below-Android-12 path; the finally block
        // restores it, because the static field outlives this test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            assertNull(exec("queryBluetoothPermission", "[]"));
            Intent enable = shadowOf(activity).getNextStartedActivity();
            assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
            shadowOf(activity).receiveResult(enable, Activity.RESULT_OK, null);
            assertEquals(answer("queryBluetoothPermission", "S01", "sOK"), poll());

            assertNull(exec("queryBluetoothPermission", "[]"));
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
            // RESULT_CANCELED is 0, which gives the "error code 0" in the expected message.
            assertEquals(answer("queryBluetoothPermission", "F09", "sFailed to gain activity result with error code 0"), poll());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void setEventListenerKeepsThePagesCallback() throws Exception {
        // NO_RESULT with keepCallback sends the page nothing, and later results still reach its callback.
        assertNull(exec("setEventListener", "[]"));
        // Calling the kept callback directly stands in for a later reader event; the field is
        // reachable because the test shares the plugin's package.
        bridge.eventListener.success("reader");
        assertEquals(answer("setEventListener", "S01", "sreader"), poll());
    }

    @Test
    public void unknownActionGetsNoAnswer() throws Exception {
        assertNull(exec("noSuchAction", "[]"));
    }

    @Test
    public void twoPromptsAskedAtOnceEachReachTheirOwnCaller() throws Exception {
        assertNull(exec("queryCameraPermission", "[]"));
        PermissionsRequest camera = lastRequest();
        // Android answers a second request at once, with empty arrays, while the first prompt shows.
        assertEquals(answer("queryPreciseLocationPermission", "F09", REJECTED), exec("queryPreciseLocationPermission", "[]"));
        choose(camera, PERMISSION_DENIED);
        // The camera refusal reaches the camera caller, not the location one, so each pending
        // prompt keeps its own callback.
        assertEquals(answer("queryCameraPermission", "F09", REJECTED), poll());
    }

    @Test
    public void anAnswerIsDeliveredOnce() throws Exception {
        assertNull(exec("queryCameraPermission", "[]"));
        choose(lastRequest(), PERMISSION_GRANTED);
        assertEquals(answer("queryCameraPermission", "S01", "sOK"), poll());
        // The bridge's first request code is 0; a repeated result for it is ignored.
        bridge.onRequestPermissionResult(0, new String[]{Manifest.permission.CAMERA}, new int[]{PERMISSION_DENIED});
        assertNull(poll());
    }
}
