// Stand-in: what a token request asks the token service for (lifetime, renewable, audience,
// delegation) in the SSO client library.
package com.vmware.vim.sso.client;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class TokenSpec {

   private final long tokenLifetime;
   private final boolean renewable;
   private final Set<String> audienceRestriction;
   private final DelegationSpec delegationSpec;

   private TokenSpec(Builder builder) {
      tokenLifetime = builder.tokenLifetime;
      renewable = builder.renewable;
      audienceRestriction = Collections.unmodifiableSet(new LinkedHashSet<>(builder.audience));
      delegationSpec = builder.delegationSpec;
   }

   /** Requested lifetime in seconds. */
   public long getTokenLifetime() {
      return tokenLifetime;
   }

   public boolean isRenewable() {
      return renewable;
   }

   public Set<String> getAudienceRestriction() {
      return audienceRestriction;
   }

   /** Never null: a spec built without one asks for a token that is not delegable. */
   public DelegationSpec getDelegationSpec() {
      return delegationSpec;
   }

   public static final class Builder {
      private final long tokenLifetime;
      private boolean renewable;
      private Set<String> audience = Collections.emptySet();
      private DelegationSpec delegationSpec = new DelegationSpec(false);

      public Builder(long tokenLifetimeSecs) {
         this.tokenLifetime = tokenLifetimeSecs;
      }

      public Builder renewable(boolean renewable) {
         this.renewable = renewable;
         return this;
      }

      public Builder audienceRestriction(Set<String> audience) {
         this.audience = audience == null ? Collections.<String>emptySet() : audience;
         return this;
      }

      public Builder delegationSpec(DelegationSpec delegationSpec) {
         this.delegationSpec = delegationSpec;
         return this;
      }

      public TokenSpec createTokenSpec() {
         return new TokenSpec(this);
      }
   }

   /**
    * Whether the new token may be delegated further, to whom the token is delegated (a solution
    * user name), or on behalf of whose token the requester acts.
    */
   public static final class DelegationSpec {
      private final boolean delegable;
      private final String delegateTo;
      private final SamlToken actAsToken;

      public DelegationSpec(boolean delegable) {
         this(delegable, null, null);
      }

      public DelegationSpec(boolean delegable, String delegateTo) {
         this(delegable, delegateTo, null);
      }

      public DelegationSpec(SamlToken actAsToken, boolean delegable) {
         this(delegable, null, actAsToken);
      }

      private DelegationSpec(boolean delegable, String delegateTo, SamlToken actAsToken) {
         this.delegable = delegable;
         this.delegateTo = delegateTo;
         this.actAsToken = actAsToken;
      }

      public boolean isDelegable() {
         return delegable;
      }

      public String getDelegateTo() {
         return delegateTo;
      }

      public SamlToken getActAsToken() {
         return actAsToken;
      }
   }
}
