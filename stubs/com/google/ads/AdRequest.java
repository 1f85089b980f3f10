// Stand-in for the old AdMob SDK's AdRequest (com.google.ads), which no registry here serves: an empty
// request handed to AdView.loadAd.
package com.google.ads;

public class AdRequest {
    public AdRequest() {
    }
}
