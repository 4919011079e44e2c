package com.vmware.vcde.common.services.sso;

import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.exception.CertificateValidationException;
import com.vmware.vim.sso.client.exception.InvalidTokenException;
import com.vmware.vim.sso.client.exception.TokenRequestRejectedException;

import java.security.Key;
import java.security.cert.X509Certificate;

/**
 * ClientHelper abstracts the SSO client APIs.
 *
 */
public interface ClientHelper {

    /**
     * Acquire token by certificate, as the current solution user.
     *
     * @param tokenLifetimeSecs
     * @return token
     * @throws InvalidTokenException
     * @throws TokenRequestRejectedException
     * @throws CertificateValidationException
     */
    SamlToken acquireTokenByCertificate(long tokenLifetimeSecs)
            throws InvalidTokenException, TokenRequestRejectedException,
            CertificateValidationException;

    /**
     * Acquire delegated token for a provided user token with the specified audience.
     *
     * @param token
     * @param delegateTo
     * @param audienceRestrictions
     * @param tokenLifetimeSecs
     * @return
     * @throws InvalidTokenException
     * @throws TokenRequestRejectedException
     * @throws CertificateValidationException
     */
    SamlToken acquireDelegatedToken(SamlToken token, String delegateTo,
            String[] audienceRestrictions, long tokenLifetimeSecs)
            throws InvalidTokenException, TokenRequestRejectedException,
            CertificateValidationException;

    /**
     * Acquire an act as token given a user token.
     *
     * @param actAsToken
     * @param certificate
     * @param privateKey
     * @param audienceRestrictions
     * @param tokenLifetimeSecs
     * @return
     * @throws InvalidTokenException
     * @throws TokenRequestRejectedException
     * @throws CertificateValidationException
     */
    SamlToken acquireActAsToken(SamlToken actAsToken, X509Certificate certificate,
            Key privateKey, String[] audienceRestrictions,
            long tokenLifetimeSecs) throws InvalidTokenException,
            TokenRequestRejectedException, CertificateValidationException;

    /**
     * Renew a token.
     *
     * @param token
     * @param lifetimeSec
     * @return
     * @throws InvalidTokenException
     * @throws TokenRequestRejectedException
     * @throws CertificateValidationException
     */
    SamlToken renewToken(SamlToken token, long lifetimeSec)
            throws InvalidTokenException, TokenRequestRejectedException,
            CertificateValidationException;

    /**
     * Acquire Token for a vsphere-user trusted by a solution.
     *
     * @param token : solution user token, if this field is set.
     * @param delegateToken : vsphere-user token, if this field is set.
     * @param tokenLifetimeSecs
     * @return
     * @throws CertificateValidationException
     * @throws InvalidTokenException
     * @throws TokenRequestRejectedException
     */
    SamlToken acquireTokenByExternalToken(SamlToken token, SamlToken delegateToken,
            long tokenLifetimeSecs)
            throws CertificateValidationException, InvalidTokenException,
                    TokenRequestRejectedException;

}
