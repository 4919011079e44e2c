/*
 * An unchecked exception for failed crypto work that carries a message, a cause or both, so
 * callers need not declare it.
 */
package com.vmware.vcde.crypto.exceptions;

/**
 * Raised when an encryption, decryption or key operation fails.
 */
public class CryptoException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public CryptoException(String message, Throwable cause) {
      super(message, cause);
   }

   public CryptoException(Throwable cause) {
      super(cause);
   }
}
