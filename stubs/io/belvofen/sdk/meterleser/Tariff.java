// Stand-in for the vendor SDK, which cannot be had here: the tariff register a meter value belongs to.
package io.belvofen.sdk.meterleser;

public enum Tariff {
    SINGLE, DAY, NIGHT, OBIS
}
