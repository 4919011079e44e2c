package com.vmware.vcde.crypto;

/**
 * CryptoService provides functionality for cryptographic operations, including
 * token encryption/decryption and password hashing.
 *
 */
public interface CryptoService {

    /**
     * Encrypt the given plainData.
     *
     * @param plainData
     * @return encrypted data
     */
    byte[] encrypt(byte[] plainData);

    /**
     * Encrypt the given plainData.
     *
     * @param plainData
     * @return encrypted data
     */
    char[] encrypt(char[] plainData);

    /**
     * Decrypt the given cipherData
     *
     * @param cipherData
     * @return decrypted data
     */
    byte[] decrypt(byte[] cipherData);

    /**
     * Decrypt the given cipherData
     *
     * @param cipherData
     * @return decrypted data
     */
    char[] decrypt(char[] cipherData);

    /**
     * Wraps the given key bytes with the service key
     *
     * @param keyBytes
     * @return wrapped key
     */
    byte[] wrap(byte[] keyBytes);

    /**
     * Unwrap a key from a cipherData
     *
     * @param cipherData
     *            wrapped key block
     * @return the unwrapped key
     */
    byte[] unwrap(byte[] cipherData);

    /**
     * A one-way transform on the given data.
     *
     * @param plainData
     *            the data to transform
     * @return the transformed data
     */
    byte[] computeHash(byte[] plainData);

    /**
     * A one-way transform on the given data.
     *
     * @param plainData
     *            the data to transform
     * @return the transformed data
     */
    char[] computeHash(char[] plainData);

    /**
     * Checks to see if the candidate data matches the previously hashed data.
     *
     * AKA verifyHash
     *
     * @param plainData
     *            the data to check
     * @param hash
     *            the previous hash value
     * @return true if plainData matches hash after applying
     *         appropriate transformations.
     */
    boolean checkHash(byte[] plainData, byte[] hash);

    /**
     * Checks to see if the candidate data matches the previously hashed data.
     *
     * AKA verifyHash
     *
     * @param plainData
     *            the data to check
     * @param hash
     *            the previous hash value
     * @return true if plainData matches hash after applying
     *         appropriate transformations.
     */
    boolean checkHash(char[] plainData, char[] hash);

}
