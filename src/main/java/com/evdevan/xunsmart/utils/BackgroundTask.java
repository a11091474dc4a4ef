/*
 * An AsyncTask subclass that adds nothing; callers subclass it and execute it.
 */
package com.evdevan.xunsmart.utils;

import android.os.AsyncTask;

public abstract class BackgroundTask<P, G, R> extends AsyncTask<P, G, R> {
}
