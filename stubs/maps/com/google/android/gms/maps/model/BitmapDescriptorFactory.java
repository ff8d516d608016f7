// Stand-in for the Google Maps SDK (a map renderer on the Play services host, not rebuilt here): the map
// is a plain list of its markers and lines. Only the members that MainActivity calls.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    public static final float HUE_RED = 0.0f;
    public static final float HUE_YELLOW = 60.0f;
    public static final float HUE_GREEN = 120.0f;

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor();
    }
}
