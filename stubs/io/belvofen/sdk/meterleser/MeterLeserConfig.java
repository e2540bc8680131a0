// Stand-in for the vendor SDK, which cannot be had here: the config that turns meter reading on.
package io.belvofen.sdk.meterleser;

import io.belvofen.sdk.LeserConfig;

public class MeterLeserConfig extends LeserConfig {
}
