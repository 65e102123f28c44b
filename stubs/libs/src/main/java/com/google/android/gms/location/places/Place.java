// Stand-in for play-services-places' Place (com.google.android.gms.location.places.Place); not the library's code.
// A picked place. The stand-in picker never picks one, so nothing of this type is ever made.
package com.google.android.gms.location.places;

public interface Place {
}
