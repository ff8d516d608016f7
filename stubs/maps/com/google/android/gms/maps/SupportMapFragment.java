// Stand-in for the Google Maps SDK (a map renderer on the Play services host, not rebuilt here): the map
// is a plain list of its markers and lines. Only the members that MainActivity calls.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    public GoogleMap getMap() {
        if (map == null) {
            map = new GoogleMap(getActivity());
        }
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final GoogleMap m = getMap();
        ListView list = new ListView(getActivity());
        list.setAdapter(m.rows);
        list.setOnItemClickListener((parent, view, position, id) -> m.onRowClick(position, false));
        list.setOnItemLongClickListener((parent, view, position, id) -> m.onRowClick(position, true));
        return list;
    }
}
