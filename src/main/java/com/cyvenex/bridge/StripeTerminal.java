/*
 * Supplies the static card-reader entry points that CyvenexBridge.execute calls. Each method that
 * receives a callback passes it to sendUnsupportedInLegacyAppError, which fails it with one fixed
 * message, and the other arguments are ignored. The two methods without a callback return at once:
 * one does nothing and the other returns false.
 */
package com.cyvenex.bridge;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;

/**
 * Card reader support is not available in this build; every operation
 * reports an error to the caller.
 */
public class StripeTerminal {
    public static void initializeStripeTerminal(CyvenexBridge bridge, CallbackContext callbackContext) {
        sendUnsupportedInLegacyAppError(callbackContext);
    }

    /**
     * Receives no callback, so nothing goes back to the caller, and both arguments are discarded.
     */
    public static void emitStripeTerminalConnectionToken(String secret, String callbackId) {}

    /**
     * Constant false, which makes the bridge answer "false" to isStripeTerminalInitialized.
     */
    public static boolean isStripeTerminalInitialized() {
        return false;
    }

    public static void startDiscoveringStripeTerminalReaders(CallbackContext callbackContext) throws SecurityException {
        sendUnsupportedInLegacyAppError(callbackContext);
    }

    public static void stopDiscoveringStripeTerminalReaders(CallbackContext callbackContext) {
        sendUnsupportedInLegacyAppError(callbackContext);
    }

    public static void connectBluetoothStripeTerminalReader(String serialNumber, String locationId, CallbackContext callbackContext) {
        sendUnsupportedInLegacyAppError(callbackContext);
    }

    public static void getConnectedStripeTerminalReader(CallbackContext callbackContext) throws JSONException {
        sendUnsupportedInLegacyAppError(callbackContext);
    }

    public static void disconnectStripeTerminalReader(CallbackContext callbackContext) {
        sendUnsupportedInLegacyAppError(callbackContext);
    }

    public static void collectPaymentMethodUsingStripeTerminal(String paymentIntent, CallbackContext callbackContext) {
        sendUnsupportedInLegacyAppError(callbackContext);
    }

    public static void collectPaymentMethodForSetupIntentUsingStripeTerminal(String setupIntent, CallbackContext callbackContext) {
        sendUnsupportedInLegacyAppError(callbackContext);
    }

    /**
     * error sends a failure result, so the JavaScript side receives this message in its error
     * callback.
     */
    private static void sendUnsupportedInLegacyAppError(CallbackContext callbackContext) {
        callbackContext.error("The minimum required version of Android is 8.0 to use card readers");
    }
}
