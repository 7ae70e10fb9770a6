package com.wibu.CodeMeter;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Stand-in for the CodeMeter runtime's Java API, which reads licences from a CodeMeter container
 * (dongle). No runtime or container is on this machine, so this stand-in finds no container:
 * every access returns the handle 0 with last error 201 ("CmContainer not found"), and no entry or
 * data is ever returned. Only the members the licence component calls are here.
 */
public final class CodeMeter {

    /** Error code of the runtime for "CmContainer not found". */
    private static final int CONTAINER_NOT_FOUND = 201;

    private static volatile int lastError;

    private CodeMeter() {
    }

    public static class CMCREDENTIAL {
    }

    public static class CMACCESS2 {
        public CMCREDENTIAL credential;
        public long ctrl;
        public long firmCode;
        public long productCode;
    }

    public static class CMACCESS {
        public long ctrl;
        public long firmCode;
        public long productCode;
    }

    public static class CMBOXINFO {
    }

    public static class CMTIME {
        public int year;
        public int month;
        public int day;
        public int hours;
        public int seconds;
        public long secondsSince01_01_2000;

        /** The time held in the fields, read as UTC. */
        public Date toJavaDate() {
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            cal.clear();
            cal.set(year, Math.max(month - 1, 0), Math.max(day, 1), hours, 0, seconds);
            return cal.getTime();
        }
    }

    public static class CMBOXENTRY2 {
        public long featureMap;
        public long fiCtrl;
        public int firmAccessCounter;
        public long firmCode;
        public String firmItemText;
        public long firmPreciseTime;
        public long firmUpdateCounter;
        public long licenseQuantity;
        public long licenseQuantityFlags;
        public long licenseTag;
        public long licenseTransferUpdateCounter;
        public long lingerTime;
        public int maxEncryptionRate;
        public int moduleRef;
        public long productCode;
        public int productItemRef;
        public long setEffectivePios;
        public int transferBoxMask;
        public long transferSerialNumber;
        public long transferStatus;
        public long unitCounter;
        public long usagePeriodLifeTime;
        public CMTIME activationTime = new CMTIME();
        public CMTIME expirationTime = new CMTIME();
        public CMTIME maintenancePeriodEnd = new CMTIME();
        public CMTIME maintenancePeriodStart = new CMTIME();
        public CMTIME transferBorrowExpirationTime = new CMTIME();
        public CMTIME usagePeriodStartTime = new CMTIME();
        public String minimumRuntimeVersion = "";
        public byte[] productItemId = new byte[0];
        public byte[] transferId = new byte[0];
    }

    public static class CMENTRYDATA {
        public long ctrl;
        public byte[] data = new byte[0];
    }

    /** Finds no container: handle 0. */
    public static long cmAccess2(long flCtrl, CMACCESS2 access) {
        lastError = CONTAINER_NOT_FOUND;
        return 0;
    }

    /** Finds no container: handle 0. */
    public static long cmAccess(long flCtrl, CMACCESS access) {
        lastError = CONTAINER_NOT_FOUND;
        return 0;
    }

    /** No container, so no entries are filled. */
    public static int cmGetBoxContents2(long hcm, long flCtrl, long firmCode, CMBOXINFO boxInfo,
            CMBOXENTRY2[] entries) {
        lastError = CONTAINER_NOT_FOUND;
        return 0;
    }

    /** No container, so no data entries. */
    public static int cmGetInfo(long hcm, long flCtrl, CMENTRYDATA[] entries) {
        lastError = CONTAINER_NOT_FOUND;
        return 0;
    }

    /** No handle is ever handed out, so there is nothing to release. */
    public static int cmRelease(long hcm) {
        lastError = CONTAINER_NOT_FOUND;
        return 0;
    }

    public static int cmGetLastErrorCode() {
        return lastError;
    }

    public static String cmGetLastErrorText() {
        return lastError == CONTAINER_NOT_FOUND ? "CmContainer not found" : "";
    }
}
