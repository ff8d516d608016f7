/*
 * Builds the drawer's section list and reports taps on it to the hosting activity. The activity
 * must implement NavigationDrawerCallbacks, because onAttach casts it, and it is sent section 0 as
 * soon as the fragment is created. onCreateView fills a white ListView with six titles, and a
 * row's position is the number passed to the callback: 0 for pointing through 5 for About. setUp
 * must run before any row is tapped, because the tap handler closes the drawer through the view
 * and layout that setUp stores.
 */
package com.zenrofen.eolodroid2;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Fragment of the navigation drawer: the list of the app's sections.
 */
public class NavigationDrawerFragment extends Fragment {
    private NavigationDrawerCallbacks mCallbacks;
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast fails with a ClassCastException if the host activity does not implement
        // NavigationDrawerCallbacks.
        mCallbacks = (NavigationDrawerCallbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All'avvio mostro la prima sezione (Puntamento)
        mCallbacks.onNavigationDrawerItemSelected(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        listView.setBackgroundColor(Color.WHITE);
        // The array order is the contract with the callback: position 1 is the map, 3 the
        // credentials and 5 About.
        listView.setAdapter(new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1, new String[]{
                getString(R.string.title_section_puntamento),
                getString(R.string.title_section_mappa),
                getString(R.string.title_section_snr),
                getString(R.string.title_section_dwcred),
                getString(R.string.title_section_aggiornamento),
                getString(R.string.title_section_about)}));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Both fields used here are set only by setUp, so setUp must have been called
                // before the first tap.
                mDrawerLayout.closeDrawer(mFragmentContainerView);
                mCallbacks.onNavigationDrawerItemSelected(position);
            }
        });
        return listView;
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // The container is looked up in the activity's layout, so the activity's content view must
        // already be set.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
    }

    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }
}
