/*
 * Encrypts, decrypts, wraps keys and computes salted hashes using one AES key given at
 * construction and SHA-512. The byte[] methods do the work; each char[] overload converts text to
 * UTF-8 bytes, calls its byte[] twin, and moves ciphertext or hash values as URL-safe Base64 text.
 * Encryption puts 64 random bytes in front of the plaintext, encrypts that with AES-CBC under a
 * fresh 16-byte IV, and returns IV followed by ciphertext; decrypt reads the same layout back and
 * drops the salt. A hash is the SHA-512 digest of data followed by a random salt, stored as digest
 * then salt, so checkHash can take the salt from the tail and recompute. One SecureRandom made in
 * the constructor supplies every IV and salt.
 */
package com.vmware.vcde.crypto.impl;

import com.vmware.vcde.crypto.CryptoService;
import com.vmware.vcde.crypto.exceptions.CryptoException;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.ArrayUtils;

public class AesEncryptionWithSHA512HashService implements CryptoService {

    /**
     * Raw AES key bytes used for both encryption and key wrapping; AES accepts only 16, 24 or 32
     * bytes, so other lengths pass the constructor but fail at cipher.init and surface as
     * CryptoException.
     */
    private final byte[] cryptoKey;
    private final int    ivSize;

    /**
     * Length of the random prefix added before encryption and of the salt stored at the end of
     * each hash; encrypt, decrypt, computeHash and checkHash must all agree on it.
     */
    private static final int SALT_LENGTH = 64;

    private static final String CIPHER_TRANSFORMATION     = "AES/CBC/PKCS5Padding";
    private static final String CIPHER_WRAP_TRANSFORMATION = "AES/ECB/NoPadding";
    private static final String KEY_ALGORITHM             = "AES";
    private static final String HASH_ALGORITHM            = "SHA-512";
    private static final String CRYPTOGRAPHY_PROVIDER     = "SUN";
    /**
     * With a value of 1 the loop in computeHash(byte[], byte[]) never runs; a larger value
     * rehashes the digest alone, changing every stored hash.
     */
    private static final int    HASH_ITERATIONS           = 1;
    private static final String SECURE_RANDOM_ALG         = "SHA1PRNG";

    private static final String DEFAULT_ENCODING = "UTF-8";
    private static final Charset DEFAULT_CHARSET = Charset
                                                         .forName(DEFAULT_ENCODING);

    private SecureRandom random;

    public AesEncryptionWithSHA512HashService(byte[] key) {
        if (key == null) {
            throw new IllegalArgumentException("key cannot be null");
        }
        if (key.length < 16) {
            throw new IllegalArgumentException("key size must be at least 128 bits (16 bytes)");
        }
        // The array is kept by reference, so the caller must not change it after handing it over.
        this.cryptoKey = key;
        this.ivSize = 16; // the IV is one AES block, whatever the key length
        try {
            this.random = SecureRandom.getInstance(SECURE_RANDOM_ALG);
        } catch (NoSuchAlgorithmException e) {
            throw new CryptoException("Unable to initialize SecureRandom",
                    e);
        }
    }

    /**
     * encrypt given plainText by using given encryption key
     *
     * @param plainData
     * @return encrypted data in the format
     *          [IV][encrypted(salt + plainData)]
     *
     * @throws CryptoException
     */
    @Override
    public byte[] encrypt(byte[] plainData) {
        if (ArrayUtils.isEmpty(plainData)) {
            throw new IllegalArgumentException("plainData cannot be empty");
        }
        try {
            Cipher cipher 								= Cipher.getInstance(CIPHER_TRANSFORMATION);
            SecretKeySpec skeySpec 						= new SecretKeySpec(this.cryptoKey, KEY_ALGORITHM);
            byte[] iv 									= new byte[this.ivSize];
            random.nextBytes(iv);
            AlgorithmParameterSpec algorithmParameterSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, algorithmParameterSpec);
            // The salt is added before encryption, so equal plaintexts give different ciphertexts
            // even apart from the IV; decrypt relies on exactly SALT_LENGTH bytes sitting at the
            // front.
            byte[] saltedData = this.prependSalt(plainData, SALT_LENGTH);
            // Example: 10 plain bytes become 74 salted bytes, PKCS5 padding rounds them up to 80,
            // and the 16-byte IV makes the result 96 bytes.
            return prependIv(cipher.doFinal(saltedData), iv);
        } catch (GeneralSecurityException e) {
            throw new CryptoException(e);
        }
    }

    /**
     * encrypt given data
     *
     * @param plainData
     * @return a URL-safe base64-encoded string of the encrypted data
     *
     * @throws CryptoException
     */
    @Override
    public char[] encrypt(char[] plainData) {
        if (ArrayUtils.isEmpty(plainData)) {
            throw new IllegalArgumentException("plainData cannot be empty");
        }
        ByteBuffer buff = DEFAULT_CHARSET.encode(CharBuffer.wrap(plainData));
        // The encoder's backing array can be longer than the encoded text, so only the bytes up to
        // limit are copied.
        final byte[] plainDataBytes = Arrays.copyOf(buff.array(), buff.limit());
        byte[] encryptedData = this.encrypt(plainDataBytes);
        // Continuing the 96-byte example, URL-safe Base64 gives 128 characters with no padding,
        // which decrypt(char[]) accepts back.
        return Base64.encodeBase64URLSafeString(encryptedData).toCharArray();
    }

    /**
     * decrypt given cipherData by using given encryption key
     *
     * @param cipherData in the format [IV][encrypted(salt + plainData)]
     * @return decrypted data with the salt removed
     * @throws CryptoException
     */
    @Override
    public byte[] decrypt(byte[] cipherData) {
        if (ArrayUtils.isEmpty(cipherData)) {
            throw new IllegalArgumentException("cipherData cannot be empty");
        }
        try {
            Cipher cipher 						    = Cipher.getInstance(CIPHER_TRANSFORMATION);
            SecretKeySpec skeySpec 					= new SecretKeySpec(this.cryptoKey, KEY_ALGORITHM);
            // The first ivSize bytes are the IV written by prependIv; extractIv rejects input of
            // 16 bytes or fewer with a CryptoException.
            IvParameterSpec paramSpec 			    = new IvParameterSpec(extractIv(cipherData));
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, paramSpec);
            byte[] decryptedData = cipher.doFinal(extractCipherData(cipherData));
            // The first SALT_LENGTH decrypted bytes are the random prefix from prependSalt and are
            // skipped; what remains is the original plaintext.
            byte[] plainData = new byte[decryptedData.length - SALT_LENGTH];
            System.arraycopy(decryptedData, SALT_LENGTH, plainData, 0, plainData.length);
            return plainData;
        } catch (GeneralSecurityException e) {
            throw new CryptoException(e);
        }
    }

    /**
     * decrypt given cipherData
     * NOTE: the cipherData needs to be base64-encoded
     *
     * @param cipherData
     * @return decrypted plain-text
     *
     * @throws CryptoException
     */
    @Override
    public char[] decrypt(char[] cipherData) {
        if (ArrayUtils.isEmpty(cipherData)) {
            throw new IllegalArgumentException("cipherData cannot be empty");
        }
        ByteBuffer bBuff = DEFAULT_CHARSET.encode(CharBuffer.wrap(cipherData));
        final byte[] cipherDataBytes = Arrays.copyOf(bBuff.array(), bBuff.limit());
        // The text is turned back into bytes first because Base64 decoding works on byte arrays;
        // the decoded bytes must follow the IV-then-ciphertext layout produced by encrypt(byte[]).
        byte[] decryptedData =  this.decrypt(Base64.decodeBase64(cipherDataBytes));
        // The decrypted bytes are read as UTF-8, matching how encrypt(char[]) encoded the text.
        CharBuffer cBuff = DEFAULT_CHARSET.decode(ByteBuffer.wrap(decryptedData));
        return Arrays.copyOf(cBuff.array(), cBuff.limit());
    }

    /**
     * Wraps keyBytes with the service key in AES/ECB/NoPadding, so keyBytes must be a whole number
     * of 16-byte blocks and the output has the same length; other lengths fail and are rethrown as
     * CryptoException.
     */
    @Override
    public byte[] wrap(byte[] keyBytes) {
        if (ArrayUtils.isEmpty(keyBytes)) {
            throw new IllegalArgumentException("keyBytes cannot be empty");
        }
        try {
            Cipher cipher 							= Cipher.getInstance(CIPHER_WRAP_TRANSFORMATION);
            SecretKey keyToEncrypt 					= new SecretKeySpec(keyBytes, KEY_ALGORITHM);
            SecretKeySpec skeySpec 					= new SecretKeySpec(this.cryptoKey, KEY_ALGORITHM);
            cipher.init(Cipher.WRAP_MODE, skeySpec);
            return cipher.wrap(keyToEncrypt);
        } catch (GeneralSecurityException e) {
            throw new CryptoException(e);
        }
    }

    /**
     * Reverses wrap with the same service key and returns the raw key bytes; without padding, the
     * input must also be a multiple of 16 bytes.
     */
    @Override
    public byte[] unwrap(byte[] cipherData) {
        if (ArrayUtils.isEmpty(cipherData)) {
            throw new IllegalArgumentException("cipherData cannot be empty");
        }
        try {
            Cipher cipher 							= Cipher.getInstance(CIPHER_WRAP_TRANSFORMATION);
            SecretKeySpec skeySpec 					= new SecretKeySpec(this.cryptoKey, KEY_ALGORITHM);
            cipher.init(Cipher.UNWRAP_MODE, skeySpec);
            return cipher.unwrap(cipherData, KEY_ALGORITHM,
                    Cipher.SECRET_KEY).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new CryptoException(e);
        }
    }

    private byte[] prependSalt(byte[] plainData, final int saltLen) {
        // A zero or negative length returns the same array unchanged; the only caller passes
        // SALT_LENGTH, so this path is not taken within this class.
        if (saltLen <= 0) {
            return plainData;
        }
        byte[] salt = new byte[saltLen];
        random.nextBytes(salt);
        byte[] saltedData = new byte[plainData.length + saltLen];
        System.arraycopy(salt, 0, saltedData, 0, saltLen);
        System.arraycopy(plainData, 0, saltedData, saltLen, plainData.length);
        return saltedData;
    }

    private byte[] prependIv(byte[] data, byte[] iv) {
        byte[] result = new byte[data.length + iv.length];
        System.arraycopy(iv, 0, result, 0, iv.length);
        System.arraycopy(data, 0, result, iv.length, data.length);
        return result;
    }

    private byte[] extractIv(byte[] data) {
        // Only 16 bytes or fewer is rejected here; input that is not IV plus whole cipher blocks
        // fails later in doFinal instead.
        if (data.length <= this.ivSize) {
            throw new CryptoException(new ArrayIndexOutOfBoundsException());
        }
        byte[] result = new byte[this.ivSize];
        System.arraycopy(data, 0, result, 0, this.ivSize);
        return result;
    }

    private byte[] extractCipherData(byte[] data) {
        if (data.length <= this.ivSize) {
            throw new CryptoException(new ArrayIndexOutOfBoundsException());
        }
        byte[] result = new byte[data.length - this.ivSize];
        System.arraycopy(data, this.ivSize, result, 0, result.length);
        return result;
    }

    /**
     * generate a salted hash for the given plainData.
     *
     * @param plainData
     * @return hashResult + salt(64bytes)
     */
    @Override
    public byte[] computeHash(byte[] plainData) {
        if (ArrayUtils.isEmpty(plainData)) {
            throw new IllegalArgumentException("plainData cannot be empty");
        }
        // generate salt
        byte[] salt = new byte[SALT_LENGTH];
        random.nextBytes(salt);

        // The result is 128 bytes: a 64-byte SHA-512 digest followed by the 64-byte salt.
        return computeHash(plainData, salt);
    }

    /**
     * generate a transformation for the given plainData.
     *
     * @param plainData
     * @return base64 encoded transformed data
     */
    @Override
    public char[] computeHash(char[] plainData) {
        if (ArrayUtils.isEmpty(plainData)) {
            throw new IllegalArgumentException("plainData cannot be empty");
        }

        ByteBuffer buff = DEFAULT_CHARSET.encode(CharBuffer.wrap(plainData));
        final byte[] plainDataBytes = Arrays.copyOf(buff.array(), buff.limit());

        byte[] hash = this.computeHash(plainDataBytes);
        // A 128-byte hash encodes to 171 URL-safe Base64 characters, since 128 is 42 groups of
        // three plus two bytes.
        return Base64.encodeBase64URLSafeString(hash).toCharArray();
    }

    /**
     * check whether the plainData matches with the given hash data
     *
     * @param plainData
     * @param hash: assumed to be hashResult + salt(64bytes)
     * @return true or false
     */
    @Override
    public boolean checkHash(byte[] plainData, byte[] hash) {
        if (ArrayUtils.isEmpty(plainData)) {
            throw new IllegalArgumentException("plainData must not be empty");
        }

        if (ArrayUtils.isEmpty(hash)) {
            throw new IllegalArgumentException("hash must not be empty");
        }

        // A value this short cannot hold both a digest and the trailing salt, so it can never
        // match and is rejected without hashing.
        if (hash.length <= SALT_LENGTH) {
            return false;
        }

        byte[] salt = new byte[SALT_LENGTH];
        // The salt is the last SALT_LENGTH bytes, matching the digest-then-salt layout from
        // computeHash.
        System.arraycopy(hash, hash.length - SALT_LENGTH, salt, 0, SALT_LENGTH);

        byte[] newHash = this.computeHash(plainData, salt);
        // Recomputing with the stored salt reproduces the whole digest-plus-salt array, so
        // comparing entire arrays checks the digest; MessageDigest.isEqual also returns false on
        // any length difference.
        return MessageDigest.isEqual(newHash, hash);
    }

    /**
     * check to see if the candidate data matches the previously computed hash.
     *
     *
     * @param plainData
     *            plain text
     * @param hash
     *            base64 encoded hashed text
     * @return true if the computed hash matches the previously computed hash,
     *         false otherwise
     */
    @Override
    public boolean checkHash(char[] plainData, char[] hash) {
        if (ArrayUtils.isEmpty(plainData)) {
            throw new IllegalArgumentException("plainData cannot be empty");
        }
        if (ArrayUtils.isEmpty(hash)) {
            throw new IllegalArgumentException("hash cannot be emoty");
        }
        ByteBuffer pBuff = DEFAULT_CHARSET.encode(CharBuffer.wrap(plainData));
        final byte[] plainDataBytes = Arrays.copyOf(pBuff.array(), pBuff.limit());
        ByteBuffer hBuff = DEFAULT_CHARSET.encode(CharBuffer.wrap(hash));
        // The stored hash is Base64 text, as produced by computeHash(char[]), so it is decoded to
        // bytes before the byte[] check.
        final byte[] hashBytes = Base64.decodeBase64(Arrays.copyOf(hBuff.array(),
                hBuff.limit()));
        return checkHash(plainDataBytes, hashBytes);
    }

    /**
     * Static helper shared by computeHash and checkHash; both pass salts of SALT_LENGTH bytes,
     * which is why the copy below can use SALT_LENGTH in place of salt.length.
     */
    private static byte[] computeHash(byte[] data, byte[] salt) {
        byte[] digest = null;
        // multiple hash iterations possible, if needed
        MessageDigest md;
        try {
            md = MessageDigest.getInstance(HASH_ALGORITHM,
                    CRYPTOGRAPHY_PROVIDER);
        } catch (NoSuchAlgorithmException | NoSuchProviderException nae) {
            // SHA-512 from the SUN provider is expected to be present.
            throw new AssertionError(nae);
        }

        // Data comes first and salt second in the digest input; changing this order would make
        // every stored hash fail to verify.
        byte[] input = new byte[data.length + salt.length];
        System.arraycopy(data, 0, input, 0, data.length);
        System.arraycopy(salt, 0, input, data.length, salt.length);

        md.update(input);
        digest = md.digest();

        for (int i = 0; i < (HASH_ITERATIONS - 1); i++) {
            md.reset();
            digest = md.digest(digest);
        }

        // The output is digest then salt, in that order, which is the layout checkHash reads the
        // salt back from.
        byte[] result = new byte[salt.length + digest.length];
        System.arraycopy(digest, 0, result, 0, digest.length);
        System.arraycopy(salt, 0, result, digest.length, SALT_LENGTH);
        return result;
    }

}
