// Stand-in for the Google Maps SDK (a map renderer on the Play services host, not rebuilt here): the map
// is a plain list of its markers and lines. Only the members that MainActivity calls.
package com.google.android.gms.maps;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

public class GoogleMap {
    public static final int MAP_TYPE_HYBRID = 4;

    final ArrayAdapter<Object> rows;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMapLongClickListener mapLongClickListener;

    GoogleMap(Context context) {
        rows = new ArrayAdapter<Object>(context, android.R.layout.simple_list_item_1);
    }

    public void setMapType(int type) {
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    public void clear() {
        rows.clear();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        rows.add(marker);
        return marker;
    }

    public void addPolyline(PolylineOptions options) {
        rows.add(options);
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.position;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** A tap on a marker's row opens its info window; a long press there is a long press on the map at the marker. */
    boolean onRowClick(int position, boolean longPress) {
        Object row = rows.getItem(position);
        if (!(row instanceof Marker)) {
            return false;
        }
        Marker marker = (Marker) row;
        if (longPress && mapLongClickListener != null) {
            mapLongClickListener.onMapLongClick(marker.getPosition());
        } else if (!longPress && infoWindowClickListener != null) {
            infoWindowClickListener.onInfoWindowClick(marker);
        }
        return true;
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }
}
