package io.belvofen.sdk;

/**
 * Resource IDs defined in this SDK.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public final class R {

    private R() {
    }

    /**
     * Attribute IDs defined in this SDK.
     */
    public static final class attr {

        private attr() {
        }

        public static int licenseString = 2130968743;
        public static int videoAssetName = 2130968865;
    }

    /**
     * Raw IDs defined in this SDK.
     */
    public static final class raw {

        private raw() {
        }

        public static int acknowledgements = 2131689472;
    }

    public static final class styleable {

        private styleable() {
        }

        public static int[] LeserView = {attr.licenseString, attr.videoAssetName};
        public static int LeserView_videoAssetName = 1;
        public static int LeserView_licenseString;
    }

}
