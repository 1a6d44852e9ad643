// Stand-in for the AMap search SDK's RegeocodeAddress: no address server here, so the formatted
// address is the point's coordinates.
package com.amap.api.services.geocoder;

public final class RegeocodeAddress {
    private final String formatAddress;

    RegeocodeAddress(String formatAddress) {
        this.formatAddress = formatAddress;
    }

    public String getFormatAddress() {
        return formatAddress;
    }
}
