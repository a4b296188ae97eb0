package com.TalleLor.djmananaoffline;

import android.os.AsyncTask;

/**
 * Common type of the track-info lookups, so that an activity can keep whichever one runs in one field
 * and cancel it.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
