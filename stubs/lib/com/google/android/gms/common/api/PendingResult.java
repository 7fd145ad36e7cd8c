// Stand-in for Play services' PendingResult: a result that is either waited for on the calling
// thread (await) or delivered to a callback on the main looper (setResultCallback).
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public abstract class PendingResult<R extends Result> {
    public abstract R await(long time, TimeUnit unit);

    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
