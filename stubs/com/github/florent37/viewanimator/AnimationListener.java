// Stand-in for the viewanimator library (not served by any registry): only what CallReceiver calls.
package com.github.florent37.viewanimator;

public interface AnimationListener {
    interface Stop {
        void onStop();
    }
}
