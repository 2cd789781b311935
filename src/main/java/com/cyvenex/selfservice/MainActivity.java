/*
 * Starts the Cordova host activity and, once the base setup has built the web view, loads the
 * configured launch page.
 */
package com.cyvenex.selfservice;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The app's start: loads the Cordova web page, whose config.xml registers the CyvenexBridge plugin.
 */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
