/* Small working replacement for the Zoomy pinch-zoom library, which no registry here serves (see Zoomy). */
package com.ablanco.zoomy;

public class ZoomyConfig {
    boolean zoomAnimationEnabled = true;

    public void setZoomAnimationEnabled(boolean zoomAnimationEnabled) {
        this.zoomAnimationEnabled = zoomAnimationEnabled;
    }

    /** Accepted for the callers' sake: this replacement never hides the system bars. */
    public void setImmersiveModeEnabled(boolean immersiveModeEnabled) {
    }
}
