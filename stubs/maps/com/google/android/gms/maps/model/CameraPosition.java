// Stand-in for the Google Maps SDK (a map renderer on the Play services host, not rebuilt here): the map
// is a plain list of its markers and lines. Only the members that MainActivity calls.
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
