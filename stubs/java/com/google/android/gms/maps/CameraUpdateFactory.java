// Stand-in for play-services-maps' CameraUpdateFactory (see MapView); the real one needs the renderer's
// delegate, which Play services hands out.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(position);
    }
}
