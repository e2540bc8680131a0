// Stand-in for the vendor SDK, which cannot be had here: the common type of the reading configs.
package io.belvofen.sdk;

public abstract class LeserConfig {
}
