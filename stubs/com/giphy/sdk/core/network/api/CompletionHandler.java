// Stand-in for the Giphy SDK's request callback (com.giphy.sdk:ui, not served).
package com.giphy.sdk.core.network.api;

public interface CompletionHandler<T> {
    void onComplete(T result, Throwable e);
}
