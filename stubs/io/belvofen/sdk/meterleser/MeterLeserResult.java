// Stand-in for the vendor SDK, which cannot be had here: one meter read.
package io.belvofen.sdk.meterleser;

import io.belvofen.sdk.LeserResult;

public class MeterLeserResult extends LeserResult {
    public final String cleanValue;
    public final String value;
    public final PhysicalMedium physicalMedium;
    public final Tariff tariff;
    public final DisplayType display;
    /** The OBIS code, read only for Tariff.OBIS. */
    public final String obis;

    public MeterLeserResult(String cleanValue, String value, PhysicalMedium physicalMedium, Tariff tariff,
                            DisplayType display, String obis) {
        this.cleanValue = cleanValue;
        this.value = value;
        this.physicalMedium = physicalMedium;
        this.tariff = tariff;
        this.display = display;
        this.obis = obis;
    }
}
