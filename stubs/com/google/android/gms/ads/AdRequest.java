// Stand-in for Google Mobile Ads' AdRequest (not served here; an ad service is not rebuilt):
// an empty request made by its Builder.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
