// Stand-in for the Cactus keep-alive library (not served here): its background callback.
package com.gyf.cactus.callback;

public interface CactusBackgroundCallback {
    void onBackground(boolean background);
}
