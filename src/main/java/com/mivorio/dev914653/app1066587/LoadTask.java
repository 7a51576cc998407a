package com.mivorio.dev914653.app1066587;

import android.os.AsyncTask;

/**
 * A lookup the track-info dialog waits for; the screens keep the running one so that closing
 * the dialog can cancel it.
 */
public abstract class LoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
