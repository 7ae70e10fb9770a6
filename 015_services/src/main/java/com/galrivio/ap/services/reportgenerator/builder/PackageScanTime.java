package com.galrivio.ap.services.reportgenerator.builder;

import java.time.ZoneOffset;

/**
 * Scan time of a package: epoch milliseconds and the offset it is shown in.
 */
public record PackageScanTime(long epochMillis, ZoneOffset offset) {
}
