/*
 * Stand-in for the bank's OTP library (com.kishware.ebank.aaserver), which no registry serves.
 * It does the real computation: counter = currentTime / timePeriod (ms); HMAC-SHA1 keyed with the
 * UTF-8 bytes of secretKey followed by pin, over the counter as 8 big-endian bytes; RFC 4226
 * dynamic truncation; otpLength digits, zero-padded.
 */
package com.kishware.ebank.aaserver;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OtpGenerator {
    private static final String HMAC_ALGORITHM = "HmacSHA1";

    public String generateOtp(GenerateOtpDto dto) throws OtpGenerationException {
        if (dto.getSecretKey() == null || dto.getPin() == null) {
            throw new OtpGenerationException("The secret key and the PIN are required.");
        }
        if (dto.getTimePeriod() < 1 || dto.getOtpLength() < 1) {
            throw new OtpGenerationException("The time period and the OTP length must be positive.");
        }
        long counter = dto.getCurrentTime() / dto.getTimePeriod();
        byte[] key = (dto.getSecretKey() + dto.getPin()).getBytes(StandardCharsets.UTF_8);
        byte[] hash;
        try {
            Mac mac = Mac.getInstance(HMAC_ALGORITHM);
            mac.init(new SecretKeySpec(key, HMAC_ALGORITHM));
            hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new OtpGenerationException("HMAC failed.", e);
        }
        int offset = hash[hash.length - 1] & 0x0f;
        long binary = ((hash[offset] & 0x7f) << 24)
                | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8)
                | (hash[offset + 3] & 0xff);
        StringBuilder code = new StringBuilder(Long.toString(binary % pow10(dto.getOtpLength())));
        while (code.length() < dto.getOtpLength()) {
            code.insert(0, '0');
        }
        return code.toString();
    }

    private static long pow10(int exponent) {
        long result = 1;
        for (int i = 0; i < exponent && result <= Integer.MAX_VALUE; i++) {
            result *= 10;
        }
        return result;
    }
}
