// Stand-in for the Play services type FavaDiagnosticsEntity: Play services are not rebuilt here.
package com.google.android.gms.common.server;

public final class FavaDiagnosticsEntity {
    public FavaDiagnosticsEntity(int version, String namespace, int type) {
    }
}
