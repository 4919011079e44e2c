/*
 * Tests the AES service with a random key of each allowed size. Byte and char data must survive an
 * encrypt-decrypt round trip, key wrapping must change the key and undo exactly, and salted hashes
 * must match only their own secret. Bad keys, empty input and corrupted or truncated cipher text
 * must be refused with the stated exception types.
 */
package com.vmware.vcde.crypto.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vcde.crypto.exceptions.CryptoException;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;

class AesEncryptionWithSHA512HashServiceTest {

   /**
    * Each call draws fresh random bytes, so no test depends on a fixed key.
    */
   private static byte[] key(int length) {
      byte[] key = new byte[length];
      new SecureRandom().nextBytes(key);
      return key;
   }

   /**
    * 16, 24 and 32 bytes are the AES-128, AES-192 and AES-256 key sizes, and each one must work.
    */
   @ParameterizedTest
   @ValueSource(ints = { 16, 24, 32 })
   void bytesAndTextRoundTrip(int keyLength) {
      AesEncryptionWithSHA512HashService service = new AesEncryptionWithSHA512HashService(key(keyLength));
      byte[] plain = "secret data".getBytes(StandardCharsets.UTF_8);
      assertArrayEquals(plain, service.decrypt(service.encrypt(plain)));

      // The non-ASCII 'ä' checks that characters beyond ASCII survive the char path, not just
      // plain letters.
      char[] text = "pässword".toCharArray();
      char[] cipherText = service.encrypt(text);
      // The regex allows only the URL-safe Base64 alphabet with no '=' padding, so the char form
      // must be encoded that way.
      assertTrue(new String(cipherText).matches("[A-Za-z0-9_-]+"));
      assertArrayEquals(text, service.decrypt(cipherText));
   }

   @Test
   void wrapAndUnwrapKey() {
      AesEncryptionWithSHA512HashService service = new AesEncryptionWithSHA512HashService(key(32));
      byte[] dataKey = key(16);
      byte[] wrapped = service.wrap(dataKey);
      // The wrapped form must differ from the raw key, so wrap cannot simply hand the key back.
      assertFalse(java.util.Arrays.equals(dataKey, wrapped));
      assertArrayEquals(dataKey, service.unwrap(wrapped));
   }

   @Test
   void saltedHashMatchesOnlyTheRightSecret() {
      AesEncryptionWithSHA512HashService service = new AesEncryptionWithSHA512HashService(key(16));
      // The hash is checked against the same secret and a different one, so a hash that matched
      // anything would fail here.
      char[] hash = service.computeHash("right".toCharArray());
      assertTrue(service.checkHash("right".toCharArray(), hash));
      assertFalse(service.checkHash("wrong".toCharArray(), hash));
      byte[] byteHash = service.computeHash(new byte[] { 1, 2 });
      assertTrue(service.checkHash(new byte[] { 1, 2 }, byteHash));
      // A stored hash of the wrong shape, a single byte, must give false rather than an exception.
      assertFalse(service.checkHash(new byte[] { 1, 2 }, new byte[] { 9 }));
   }

   @Test
   void badInputIsRefused() {
      // An 8-byte key is no AES size and is refused in the constructor, before any data is
      // handled.
      assertThrows(IllegalArgumentException.class, () -> new AesEncryptionWithSHA512HashService(key(8)));
      AesEncryptionWithSHA512HashService service = new AesEncryptionWithSHA512HashService(key(16));
      // Empty plaintext is refused as bad input rather than producing cipher text.
      assertThrows(IllegalArgumentException.class, () -> service.encrypt(new byte[0]));
      // Sixteen bytes is the length of a single AES block, and it is refused as a CryptoException
      // rather than as an IllegalArgumentException.
      assertThrows(CryptoException.class, () -> service.decrypt(new byte[16]));
      byte[] cipher = service.encrypt(new byte[] { 1 });
      // [IV][5 blocks]: flipping the fourth block's last byte turns the last block's padding byte
      // 0x0f into 0, which no padding has (a wrong key fails the padding check only by chance)
      cipher[cipher.length - 17] ^= 0x0f;
      assertThrows(CryptoException.class, () -> service.decrypt(cipher));
   }
}
