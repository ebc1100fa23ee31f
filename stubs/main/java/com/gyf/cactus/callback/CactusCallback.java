// Stand-in for the Cactus keep-alive library (not served here): its work callback.
package com.gyf.cactus.callback;

public interface CactusCallback {
    void doWork(int times);

    void onStop();
}
