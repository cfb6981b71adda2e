// Stand-in for Google Maps' CameraUpdate (not served here); no map is drawn, so it moves nothing.
package com.google.android.gms.maps;

public final class CameraUpdate {

    CameraUpdate() {
    }
}
