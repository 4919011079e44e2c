package com.vmware.vcde.ispublishing;

/**
 * Implementations supply a number that stays fixed between provider restarts.
 */
public interface ProviderGenerationNumber {

   /**
    * Returns a value that is incremented after each provider restart. The value
    * is initialized during API digester initialization and remains unchanged
    * until the next provider restart.
    */
   Long getCurrentGenerationNumber();
}
