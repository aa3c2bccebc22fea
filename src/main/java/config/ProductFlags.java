/*
 * Static switches that other code reads through the getters. Each field is public, writable and
 * false until something sets it, and each getter only returns its field.
 */
package config;

/**
 * The product's switches. The standard product has them all off.
 */
public final class ProductFlags {
    public static boolean oemBrand;
    public static boolean privacyHidden;
    public static boolean updateHidden;
    public static boolean overseas;
    public static boolean copyNameHidden;
    public static boolean linkColored;
    public static boolean legacyDevice;

    /**
     * Reads the field on each call, so a value set at run time is seen right away.
     */
    public static boolean isOemBrand() {
        return oemBrand;
    }

    public static boolean isPrivacyHidden() {
        return privacyHidden;
    }

    public static boolean isUpdateHidden() {
        return updateHidden;
    }

    public static boolean isOverseas() {
        return overseas;
    }

    public static boolean isCopyNameHidden() {
        return copyNameHidden;
    }

    public static boolean isLinkColored() {
        return linkColored;
    }

    public static boolean isLegacyDevice() {
        return legacyDevice;
    }
}
