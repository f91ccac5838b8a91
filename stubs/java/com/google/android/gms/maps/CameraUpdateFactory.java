// Stand-in for the map library's camera updates (the map is a renderer, not rebuilt here).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdateFactory {
    public static class CameraUpdate { }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) { return new CameraUpdate(); }
}
