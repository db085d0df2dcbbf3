// Stand-in for Google Analytics (not served by any registry): hits as plain maps.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            // Plain "type" key here; the library's builders use "&t" for the hit type.
            hit.put("type", "screenview");
            return hit;
        }
    }

    public static class EventBuilder {
        private String action;

        public EventBuilder setAction(String action) {
            this.action = action;
            return this;
        }

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put("type", "event");
            hit.put("action", action);
            return hit;
        }
    }
}
