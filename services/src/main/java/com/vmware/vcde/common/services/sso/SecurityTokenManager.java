package com.vmware.vcde.common.services.sso;

import com.vmware.cis.sso.client.SsoClient;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vcde.common.services.exceptions.TokenProviderException;
import com.vmware.vim.query.client.Client;
import com.vmware.vim.query.client.exception.ClientException;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.core.security.SignInfo;

/**
 * This class handles security token creation for VCDE to call into VC.
 *
 */
public interface SecurityTokenManager {

    /**
     * 7200 seconds is 2 hours. CloudSecurityTokenManager.getToken requests this lifetime from the
     * cloud STS. Interface fields are implicitly public static final.
     */
    int DEFAULT_TOKEN_LIFETIME_SECS = 7200;
    /**
     * 600 seconds is 10 minutes.
     */
    int DEFAULT_TOKEN_GUARANTEED_LIFE_SECS = 600;

    /**
     * Gets a sign-info object associated with the solution user.
     *
     * @return SignInfo
     */
    SignInfo getSignInfo();


    /**
     * Gets a sign-info object associated with the provided SAML token.
     *
     * @return SignInfo
     */
    SignInfo getSignInfo(SamlToken samlToken);
    /**
     * Gets a solution security context.
     *
     * @return SolutionSecurityContext
     * @throws TokenProviderException
     */
    ExecutionContext.SecurityContext getSolutionSecurityContext() throws TokenProviderException;

    /**
     * Gets a user security context.
     *
     * @return the user security context
     */
    ExecutionContext.SecurityContext getUserSecurityContext(SamlToken samlToken);


    /**
     * Login as solution user to the Inventory service.
     *
     * @param client
     * @throws TokenProviderException
     * @throws ClientException
     */
    void loginAsSolution(Client client) throws TokenProviderException, ClientException;

    /**
     * Login as to the vc service as solution user.
     *
     * @param ssoClient
     * @throws SsoClient.SsoClientException
     */
    void loginAsSolution(SsoClient ssoClient) throws SsoClient.SsoClientException;

    /**
     * Get a previously acquired solution SAML token.
     *
     * @return the SAML token
     * @throws TokenProviderException
     */
    SamlToken getToken() throws TokenProviderException;

    /**
     * The lifetime here is an int, while renewToken and getActAsToken take a long. Callers holding
     * a long lifetime must narrow it, and values above Integer.MAX_VALUE cannot be passed.
     */
    SamlToken getToken(int lifetimeSec) throws TokenProviderException;
    /**
     * Get an act-as token based on SAML token for solution user.
     *
     * @param samlToken
     * @return the act-as SAML token
     * @throws TokenProviderException
     */
    SamlToken getActAsToken(SamlToken samlToken) throws TokenProviderException;

    /**
     * Get an act-as token based on SAML token and given lifetime duration for solution user.
     *
     * @param samlToken
     * @param lifetimeSec
     * @return the act-as SAML token.
     * @throws TokenProviderException
     */
    SamlToken getActAsToken(SamlToken samlToken, long lifetimeSec)
            throws TokenProviderException;

    /**
     * Renew the provided token with the given lifetime.
     *
     * @param token
     * @param lifetimeSec
     * @throws TokenProviderException
     */
    SamlToken renewToken(SamlToken token, long lifetimeSec)
            throws TokenProviderException;

    /**
     * Get a delegated token based on SAML token for solution user.
     *
     * @param audience
     * @return the delegated SAML token
     * @throws TokenProviderException
     */
    SamlToken getDelegatedToken(String audience) throws TokenProviderException;

    /**
     * Get a delegated token based on SAML token for solution user.
     *
     * @param audience
     * @param audienceRestrictions
     * @param lifetimeSec
     * @return the delegated SAML token
     * @throws TokenProviderException
     */
    SamlToken getDelegatedToken(String audience, String[] audienceRestrictions,
            int lifetimeSec) throws TokenProviderException;

    /**
     * Get a delegated token based on SAML token for solution user.
     *
     * @param audience
     * @param delegateToken
     * @return the delegated SAML token
     * @throws TokenProviderException
     */
    SamlToken getDelegatedToken(String audience, SamlToken delegateToken)
            throws TokenProviderException;
}
