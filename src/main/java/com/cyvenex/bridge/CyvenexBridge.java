/*
 * Exposes native Android features to the web layer as a Cordova plugin. Cordova calls execute with
 * an action string, which is routed either to static StripeTerminal methods or to local Bluetooth
 * and permission handling. Permission prompts and system activities answer asynchronously, so
 * their callback is parked in callbackContextsMap under a fresh request code and taken out by
 * onRequestPermissionResult or onActivityResult. The setEventListener action stores a callback
 * that stays open for later results.
 */
package com.cyvenex.bridge;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class CyvenexBridge extends CordovaPlugin {

    private static final String TAG = "CyvenexBridge";

    /**
     * Source of request codes; it only counts up, so each pending prompt or activity gets its own
     * key (the first is 0, the next 1, and so on).
     */
    private int callbackContextCounter;
    /**
     * Callbacks waiting for a permission or activity answer, keyed by request code; each entry is
     * removed when its answer arrives.
     */
    private Map<Integer, CallbackContext> callbackContextsMap;

    /**
     * Set by the setEventListener action and held with keep-callback, so it can carry more than
     * one result.
     */
    public CallbackContext eventListener;

    public CyvenexBridge() {
        this.callbackContextCounter = 0;
        this.callbackContextsMap = new HashMap<Integer, CallbackContext>();
        this.eventListener = null;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Log.d(TAG, "CyvenexBridge: firing up...");
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Returns true for every action, including unknown ones, so Cordova never reports an
        // invalid action; the default branch only logs and leaves the callback unanswered.
        Log.d(TAG, "CyvenexBridge: executing " + action + "...");
        switch (action) {
            case "initializeStripeTerminal":
                StripeTerminal.initializeStripeTerminal(this, callbackContext);
                break;
            case "emitStripeTerminalConnectionToken":
                // No callback is passed here, and args.getString throws JSONException when fewer
                // than two arguments are supplied.
                StripeTerminal.emitStripeTerminalConnectionToken(args.getString(0), args.getString(1));
                break;
            case "isStripeTerminalInitialized":
                // Answers with the strings "true" or "false", not a JSON boolean.
                callbackContext.success(StripeTerminal.isStripeTerminalInitialized() ? "true" : "false");
                break;
            case "startDiscoveringStripeTerminalReaders":
                StripeTerminal.startDiscoveringStripeTerminalReaders(callbackContext);
                break;
            case "stopDiscoveringStripeTerminalReaders":
                StripeTerminal.stopDiscoveringStripeTerminalReaders(callbackContext);
                break;
            case "connectBluetoothStripeTerminalReader":
                StripeTerminal.connectBluetoothStripeTerminalReader(args.getString(0), args.getString(1), callbackContext);
                break;
            case "getConnectedStripeTerminalReader":
                StripeTerminal.getConnectedStripeTerminalReader(callbackContext);
                break;
            case "disconnectStripeTerminalReader":
                StripeTerminal.disconnectStripeTerminalReader(callbackContext);
                break;
            case "collectPaymentMethodUsingStripeTerminal":
                StripeTerminal.collectPaymentMethodUsingStripeTerminal(args.getString(0), callbackContext);
                break;
            case "collectPaymentMethodForSetupIntentUsingStripeTerminal":
                StripeTerminal.collectPaymentMethodForSetupIntentUsingStripeTerminal(args.getString(0), callbackContext);
                break;
            case "isBluetoothEnabled":
                // getDefaultAdapter returns null on devices without Bluetooth hardware, which is
                // reported as the string "null".
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                // this method is not meant to prompt
                // the caller for enabling bluetooth
                if (bluetoothAdapter == null) callbackContext.success("null");
                else callbackContext.success(bluetoothAdapter.isEnabled() ? "true" : "false");
                break;
            case "queryCameraPermission":
                requestPermissionsWithCallback(new String[]{Manifest.permission.CAMERA}, callbackContext);
                break;
            case "queryPreciseLocationPermission":
                requestPermissionsWithCallback(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, callbackContext);
                break;
            case "queryBluetoothPermission":
                // From API 31 Bluetooth scanning and connecting are runtime permissions; on older
                // versions the branch instead asks the user to switch the adapter on, so success
                // there means Bluetooth was enabled.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    requestPermissionsWithCallback(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, callbackContext);
                } else {
                    Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    requestActivityResultWithCallback(enableBluetooth, callbackContext);
                }
                break;
            case "setEventListener":
                // Replaces any earlier listener; NO_RESULT with keepCallback leaves the JavaScript
                // callback open without firing it.
                this.eventListener = callbackContext;
                PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
                pluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult(pluginResult);
                break;
            default:
                Log.e(TAG, "Unsupported bridge method " + action);
                break;
        }
        return true;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // Removing the entry means each request code is answered only once; a code that is not in
        // the map is ignored.
        CallbackContext callbackContext = callbackContextsMap.remove(requestCode);
        if (callbackContext == null) return;
        // One denial fails the whole request, and so does an empty grantResults array, which the
        // system sends when the dialog is interrupted or cancelled.
        if (grantResults.length == 0) {
            callbackContext.error("Permission rejected by user in cordova scope");
            return;
        }
        // For example, grantResults of [GRANTED, DENIED] ends in error even though one permission
        // was granted.
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                callbackContext.error("Permission rejected by user in cordova scope");
                return;
            }
        }
        callbackContext.success();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        CallbackContext callbackContext = callbackContextsMap.remove(requestCode);
        if (callbackContext == null) return;
        // Only RESULT_OK counts; a user who declines usually yields RESULT_CANCELED, reported as
        // "...error code 0".
        if (resultCode == Activity.RESULT_OK) {
            callbackContext.success();
        } else {
            callbackContext.error("Failed to gain activity result with error code " + resultCode);
        }
    }

    private void requestPermissionsWithCallback(String[] permissions, CallbackContext callbackContext) {
        // Drops permissions that are already granted; with BLUETOOTH_SCAN granted and
        // BLUETOOTH_CONNECT not, only BLUETOOTH_CONNECT is requested.
        String[] permissionsToReqeust = Arrays
            .stream(permissions)
            .filter(permission -> !cordova.hasPermission(permission))
            .toArray(String[]::new);
        // When everything is granted the callback succeeds at once, with no prompt and no request
        // code used.
        if (permissionsToReqeust.length == 0) {
            callbackContext.success();
        } else {
            int requestCode = callbackContextCounter++;
            // Registered before the request, as Android answers a request made while another
            // prompt shows at once, inside requestPermissions.
            callbackContextsMap.put(requestCode, callbackContext);
            cordova.requestPermissions(this, requestCode, permissionsToReqeust);
        }
    }

    private void requestActivityResultWithCallback(Intent intent, CallbackContext callbackContext) {
        // Shares the counter with permission requests, so codes from the two paths never clash in
        // the map.
        int requestCode = callbackContextCounter++;
        callbackContextsMap.put(requestCode, callbackContext);
        cordova.startActivityForResult(this, intent, requestCode);
    }
}
