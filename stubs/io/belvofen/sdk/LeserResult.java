// Stand-in for the vendor SDK, which cannot be had here: the common type of all reading results.
package io.belvofen.sdk;

public abstract class LeserResult {
}
