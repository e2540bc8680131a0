// Stand-in for the vendor SDK, which cannot be had here: the kind of display a meter has.
package io.belvofen.sdk.meterleser;

public enum DisplayType {
    ANALOG, DIGITAL
}
