/* Stand-in for Google Mobile Ads (see AdRequest): why no ad was loaded. */
package com.google.android.gms.ads;

public class LoadAdError {
    @Override
    public String toString() {
        return "No ad available.";
    }
}
