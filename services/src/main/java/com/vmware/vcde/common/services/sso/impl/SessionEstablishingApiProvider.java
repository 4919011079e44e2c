/*
 * Decorates another ApiProvider so that calls without their own security context run under a
 * shared vAPI session. Such calls are sent with a session context built from sessionId. If the
 * result is the unauthenticated error, the provider creates a stub for the session manager
 * service, signs it with the solution security context, and calls its asynchronous login method by
 * reflection. It then stores the returned session id and replays the original call with it,
 * delivering the outcome to the caller's handle. Calls that carry their own context, and every
 * non-matching result or error, pass straight through.
 */
package com.vmware.vcde.common.services.sso.impl;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.StubConfiguration;
import com.vmware.vapi.bindings.StubFactory;
import com.vmware.vapi.bindings.client.AsyncCallback;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.cis.authn.SecurityContextFactory;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;
import com.vmware.vcde.common.services.sso.SecurityTokenManager;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SessionEstablishingApiProvider<T extends Service> implements ApiProvider {

  private static final Logger logger = LoggerHelper.getLogger(SessionEstablishingApiProvider.class);
  private final ApiProvider nextApiProvider;
  private final Class<T> sessionManagerClass;
  private final String loginMethodName;
  private final SecurityTokenManager securityTokenManager;
  /**
   * Shared by all calls through this provider. Until a login succeeds, session-less calls carry
   * this initial value. Concurrent unauthenticated calls may each log in, and the last successful
   * login wins.
   */
  private volatile char[] sessionId = "invalid".toCharArray();

  public SessionEstablishingApiProvider(ApiProvider nextApiProvider, Class<T> sessionManagerClass,
      String loginMethodName, SecurityTokenManager securityTokenManager) {
    // Throws exception if can't find method.
    try {
      // Verifies only that the session manager type declares a no-argument method with this name.
      // The asynchronous overload taking an AsyncCallback is looked up later on the stub class.
      sessionManagerClass.getDeclaredMethod(loginMethodName);
    } catch (NoSuchMethodException | SecurityException e) {
      throw new IllegalStateException(e);
    }
    this.nextApiProvider = nextApiProvider;
    this.sessionManagerClass = sessionManagerClass;
    this.loginMethodName = loginMethodName;
    this.securityTokenManager = securityTokenManager;
  }

  @Override
  public void invoke(final String serviceId, final String operationId, final DataValue input,
      final ExecutionContext ctx, AsyncHandle<MethodResult> decoratedHandle) {
    // Computed once per call. It decides both which context is sent and whether an unauthenticated
    // result may trigger a login.
    final boolean useSessionSecurityContext = ctx.retrieveSecurityContext() == null;
    final AsyncHandle<MethodResult> asyncHandle = new AsyncHandle<MethodResult>() {

      @Override
      public void updateProgress(DataValue progress) {
        decoratedHandle.updateProgress(progress);
      }

      @Override
      public void setResult(MethodResult result) {
        // Only the first attempt is intercepted: the replayed call reports to decoratedHandle
        // directly, so a second unauthenticated error reaches the caller instead of looping.
        if (useSessionSecurityContext && result.getError() != null
            && result.getError().getName().equals("com.vmware.vapi.std.errors.unauthenticated")) {
          logger.debug("Caught unauthenticated error for method {0}:{1}, performing session-based login.",
              new Object[] { serviceId, operationId });

          // The stub uses nextApiProvider, so the login call bypasses this decorator.
          StubFactory stubFactory = new StubFactory(nextApiProvider);
          StubConfiguration stubConfig = new StubConfiguration();
          try {
            // A token or stub failure here reaches decoratedHandle as an error, as a failed login
            // does.
            ExecutionContext.SecurityContext securityCtx =
                    securityTokenManager.getSolutionSecurityContext();
            stubConfig.setSecurityContext(securityCtx);
            Service sessionService = stubFactory.createStub(sessionManagerClass, stubConfig);

            // async login call
            Class[] parameters = new Class[] { AsyncCallback.class };
            Method m = sessionService.getClass().getDeclaredMethod(loginMethodName, parameters);
            // The callback runs when the login finishes; until then neither the caller's handle
            // nor sessionId is touched.
            m.invoke(sessionService, new AsyncCallbackFuture<char[]>() {
              @Override
              public void onResult(char[] result) {
                super.onResult(result);
                // Stored before the replay so that later session-less calls reuse the new session
                // instead of failing first.
                sessionId = result;
                logger.debug("Successfully performed session-based login.", new Object[] {});
                ExecutionContext.SecurityContext secCtx = SecurityContextFactory
                    .createSessionSecurityContext(sessionId);
                // The replay keeps the original application data and swaps only the security
                // context.
                ExecutionContext execCtx = new ExecutionContext(ctx.retrieveApplicationData(),
                    secCtx);
                nextApiProvider.invoke(serviceId, operationId, input, execCtx, decoratedHandle);
              }

              @Override
              public void onError(RuntimeException error) {
                super.onError(error);
                logger.debug(error,"Error performing session-based login.", new Object[] {});
                decoratedHandle.setError(new IllegalStateException(error));
              }
            });
          } catch (NoSuchMethodException | SecurityException e) {
            logger.debug(e,"Error performing session-based login.", new Object[] {});
            decoratedHandle.setError(new IllegalStateException(e));
          } catch (IllegalAccessException | RuntimeException | InvocationTargetException e) {
            logger.debug(e,"Error performing session-based login.", new Object[] {});
            decoratedHandle.setError(new IllegalStateException(e));
          }
        } else {
          decoratedHandle.setResult(result);
        }
      }

      @Override
      public void setError(RuntimeException error) {
        decoratedHandle.setError(error);
      }
    };
    // Calls that carry their own security context go through unchanged.
    ExecutionContext execCtx = ctx;
    if (useSessionSecurityContext) {
      ExecutionContext.SecurityContext secCtx =
          SecurityContextFactory.createSessionSecurityContext(sessionId);
      execCtx = new ExecutionContext(ctx.retrieveApplicationData(), secCtx);
    }
    nextApiProvider.invoke(serviceId, operationId, input, execCtx, asyncHandle);
  }
}
