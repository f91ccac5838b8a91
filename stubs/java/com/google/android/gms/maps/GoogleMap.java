// Stand-in for the map library's map (a renderer, not rebuilt here): it draws nothing and records
// the camera and the markers that it was given.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static class UiSettings {
        public void setMyLocationButtonEnabled(boolean enabled) { }
    }

    private final UiSettings uiSettings = new UiSettings();
    private final List<MarkerOptions> markers = new ArrayList<>();
    private CameraUpdateFactory.CameraUpdate camera;

    public UiSettings getUiSettings() { return uiSettings; }

    public void moveCamera(CameraUpdateFactory.CameraUpdate update) { camera = update; }

    public MarkerOptions addMarker(MarkerOptions options) {
        markers.add(options);
        return options;
    }

    public List<MarkerOptions> getMarkers() { return markers; }
}
