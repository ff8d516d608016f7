// Stand-in for the Google Maps SDK (a map renderer on the Play services host, not rebuilt here): the map
// is a plain list of its markers and lines. Only the members that MainActivity calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(new CameraPosition(latLng, zoom));
    }
}
