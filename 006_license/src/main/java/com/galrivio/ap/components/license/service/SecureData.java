/*
 * Value holder for the license status record: when it was last refreshed, the zone it was taken
 * in, and whether the license was recorded as expired. LicenseValidationService encrypts it for
 * storage and rebuilds it when reading.
 */
package com.galrivio.ap.components.license.service;

import java.time.Instant;
import java.time.ZoneId;

public class SecureData
{
    /**
     * Compared against the current clock to detect that the time was set back.
     */
    private Instant refreshTime;
    private ZoneId zone;
    private boolean expireStatus;

    public SecureData(Instant refreshTime, ZoneId zone, boolean expireStatus) {
        this.refreshTime = refreshTime;
        this.zone = zone;
        this.expireStatus = expireStatus;
    }

    public Instant getRefreshTime() {
        return refreshTime;
    }

    public void setRefreshTime(Instant refreshTime) {
        this.refreshTime = refreshTime;
    }

    public ZoneId getZone() {
        return zone;
    }

    public void setZone(ZoneId zone) {
        this.zone = zone;
    }

    public boolean isExpireStatus() {
        return expireStatus;
    }

    public void setExpireStatus(boolean expireStatus) {
        this.expireStatus = expireStatus;
    }


    @Override
    public String toString(){
        return "SecureData [ refreshTime = " + refreshTime + ", zone = " +
                zone + ", expireStatus = " + expireStatus +"]";
    }
}
