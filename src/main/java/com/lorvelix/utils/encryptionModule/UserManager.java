package com.lorvelix.utils.encryptionModule;

/**
 * getValue gives the name parseManager matches, getStoredPrefix the prefix for our stored pair,
 * and getKeyName the peer-key name.
 */
public enum UserManager {
    dara("dara"),
    otp("otp"),
    push("push");

    private final String value;

    // Private constructor to initialize the enum with its specific value.
    private UserManager(String value) {
        this.value = value;
    }
    /**
     * Returns the value of the enum constant.
     * @return The value of the enum constant.
     */
    public String getValue() {
        return this.value;
    }
    /**
     * Retrieves the stored prefix based on the current enum value.
     * @return The stored prefix as a string.
     */
    public String getStoredPrefix() {
        switch (this) {
            case dara:
                return  "dara-stored";
            case otp:
                return "otp-stored";
            case push:
                return "chapar-stored";
            default:
                return "dara-stored";
        }
    }
    /**
     * Returns the key name for the given user management enum.
     * Each enum type has a unique key name for easy identification.
     *
     * @return the key name for the enum type (e.g., "key.ecc.secret")
     */
    public String getKeyName() {
        // For dara and otp this is an asset path read by init. For push it prefixes the key-store
        // entry holding the peer key.
        switch (this) {
            case dara:
                return "ekey.ecc.secret";
            case otp:
                return "key.ecc.secret";
            case push:
                return "chapar.stored";
            default:
                return "ekey.ecc.secret";
        }
    }
}
