package com.fennodex.lagulawasindonesia;

import android.os.AsyncTask;

/**
 * A cancellable background fetch of a track's info; the screen keeps the running one to cancel it.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {
}
