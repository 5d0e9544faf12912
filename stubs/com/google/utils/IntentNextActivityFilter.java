package com.google.utils;

import android.app.Activity;

/**
 * Stand-in for the host's activity base class, which no package registry serves. It is a plain
 * android.app.Activity and adds nothing.
 */
public class IntentNextActivityFilter extends Activity
{
}
