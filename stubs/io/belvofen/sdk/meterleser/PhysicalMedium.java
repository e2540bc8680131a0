// Stand-in for the vendor SDK, which cannot be had here: what a meter measures.
package io.belvofen.sdk.meterleser;

public enum PhysicalMedium {
    ELECTRICITY, GAS, WATER, HEAT
}
