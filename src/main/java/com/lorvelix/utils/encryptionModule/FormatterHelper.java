/*
 * Holds one derived AES key and the Base64 compressed public key built by AssetHelper. The array
 * reference is kept as given.
 */
package com.lorvelix.utils.encryptionModule;

public class FormatterHelper {
    private byte[] sharedSecret;
    private String publicKey;

    public FormatterHelper(byte[] sharedSecret,String publicKey) {
        this.sharedSecret = sharedSecret;
        this.publicKey = publicKey;
    }

    public byte[] getSharedSecret() {
        return sharedSecret;
    }

    public String getPublicKey() {
        return publicKey;
    }
}
