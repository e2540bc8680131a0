// Stand-in for the vendor SDK, which cannot be had here: data about a capture, which the plugin does not read.
package io.belvofen.sdk;

public class Metadata {
}
