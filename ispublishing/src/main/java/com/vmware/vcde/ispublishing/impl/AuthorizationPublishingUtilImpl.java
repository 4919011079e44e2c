/*
 * Applies and removes default access-control lists on inventory resources through the
 * authorization service. setDefaultAuthorization grants the admin role to the solution user's
 * owner group and, when one is given, to a specific user, then attaches these ACLs to the resource
 * URI built from its binding class and id. removeAuthorization resets that URI's access to an
 * empty list. The variants that take a component act only when that component's pull-provider
 * settings list the binding class as needing permission. A missing resource is logged and ignored,
 * while an authorization client failure becomes a ProviderUpdateException, or a plain
 * RuntimeException for the variant without a component.
 */
package com.vmware.vcde.ispublishing.impl;

import com.vmware.cis.authorization.client.AuthorizationServiceClient;
import com.vmware.cis.authorization.client.exception.AuthorizationClientException;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.security.PrincipalId;
import com.vmware.vcde.common.services.authorization.AuthorizationConfig;
import com.vmware.vcde.common.services.sso.SecurityTokenManager;
import com.vmware.vcde.common.services.sso.SolutionUserStore;
import com.vmware.vcde.ispublishing.AuthorizationPublishingUtil;
import com.vmware.vcde.ispublishing.PublishingFramework;
import com.vmware.vcde.ispublishing.QsId;
import com.vmware.vcde.ispublishing.exceptions.ProviderUpdateException;
import com.vmware.vcde.ispublishing.provider.PullProviderComponentSettings;
import com.vmware.vim.binding.dataservice.accesscontrol.AccessControl;
import com.vmware.vim.binding.dataservice.accesscontrol.Principal;
import com.vmware.vim.binding.dataservice.fault.NotFoundFault;
import com.vmware.vim.binding.impl.dataservice.accesscontrol.AccessControlImpl;
import com.vmware.vim.binding.impl.dataservice.accesscontrol.PrincipalImpl;
import com.vmware.vsphere.common.impl.SecurityContextHolder;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class AuthorizationPublishingUtilImpl implements
      AuthorizationPublishingUtil {

   private static final Logger logger = LoggerHelper.getLogger(AuthorizationPublishingUtilImpl.class.getName());

   /**
    * Only role id placed in every ACL built here.
    */
   public static final long ROLE_ADMIN = -1L;

   @Autowired
   private AuthorizationConfig authorizationConfig;

   @Autowired
   private SecurityTokenManager securityTokenManager;

   @Autowired
   private SolutionUserStore solutionUserStore;

   @Autowired
   private PublishingFramework publishingFramework;

   @Override
   public void setDefaultAuthorization(Class<? extends Structure> bindingClass,
         String componentId, String resourceId) {
      // Uses the principal of the current security context as the owner.
      setDefaultAuthorization(bindingClass, componentId, resourceId, SecurityContextHolder.getPrincipalId());
   }

   @Override
   public void setDefaultAuthorization(Class<? extends Structure> bindingClass,
         String componentId, String resourceId, PrincipalId userId) {
      // Returns without contacting the service when the component has no settings or its settings
      // do not list this binding class.
      if (needsPermission(componentId, bindingClass)) {
         try {
            addAdminPermissionsOnResource(bindingClass, resourceId, userId);
         } catch (NotFoundFault e) {
            // NotFoundFault is swallowed, so the caller carries on as though the ACLs were set.
            logger.fatal(e, "Failed to set default authorization for {0}, {1}, {2}", new Object[] {componentId, bindingClass, resourceId});
         } catch (AuthorizationClientException e) {
            logger.fatal(e, "Failed to set default authorization for {0}, {1}, {2}", new Object[] {componentId, bindingClass, resourceId});
            // AuthorizationPublishingRunnable catches this type and ends its current batch.
            throw new ProviderUpdateException(e, componentId);
         }
      }
   }

   @Override
   public void setDefaultAuthorization(Class<? extends Structure> bindingClass, String resourceId, PrincipalId userId) {
      try {
         addAdminPermissionsOnResource(bindingClass, resourceId, userId);
      } catch (NotFoundFault e) {
         logger.fatal(e, "Failed to set default authorization for {0}, {1}, {2}", new Object[] {bindingClass, resourceId, userId});
      } catch (AuthorizationClientException e) {
         logger.fatal(e, "Failed to set default authorization for {0}, {1}, {2}", new Object[] {bindingClass, resourceId, userId});
         throw new RuntimeException(e);
      }
   }

   private void addAdminPermissionsOnResource(Class<? extends Structure> bindingClass,
         String resourceId, PrincipalId userId) throws NotFoundFault, AuthorizationClientException {
      // The same role array is shared by both ACLs.
      long[] roleIds = {ROLE_ADMIN};
      List<AccessControl> aclList = new ArrayList<AccessControl>();

      // Add solution user permissions
      String solutionOwner = solutionUserStore.getOwnerId();
      // The owner id must contain '@' or createPrincipal throws IllegalArgumentException, which
      // nothing here catches. The principal is marked as a group.
      Principal solutionUserGroup = createPrincipal(solutionOwner, true);
      AccessControl solutionUserAcl = createAcl(solutionUserGroup, roleIds);
      aclList.add(solutionUserAcl);

      if (userId != null) {
         //Propagate default access for request owner additionally
         Principal user = createPrincipal(userId, false);
         AccessControl userAcl  = createAcl(user, roleIds);
         aclList.add(userAcl);
      }

      // URI.create throws IllegalArgumentException if the QsId string is not a valid URI.
      QsId qsId = new QsId(bindingClass, resourceId);
      URI docUri = URI.create(qsId.getQsResourceId());
      // A client is retrieved on each call using the current security token.
      AuthorizationServiceClient client = authorizationConfig.retrieveClient(securityTokenManager.getToken());
      client.addAccessControlList(docUri, aclList);
   }

   @Override
   public void removeAuthorization(Class<? extends Structure> bindingClass, String componentId, String resourceId) {
      if (needsPermission(componentId, bindingClass)) {
         QsId qsId = new QsId(bindingClass, resourceId);
         URI docUri = URI.create(qsId.getQsResourceId());
         AuthorizationServiceClient client = authorizationConfig.retrieveClient(securityTokenManager.getToken());
         try {
            client.resetAccess(docUri, Collections.emptyList());
            logger.trace("Reset default authorization for {0}, {1}, {2}", new Object[] {componentId, bindingClass, resourceId});
         } catch (NotFoundFault e) {
            // A resource that is already gone is logged at info level and ignored.
            logger.info(e, "Failed to reset default authorization for {0}, {1}, {2}", new Object[] {componentId, bindingClass, resourceId});
         } catch (AuthorizationClientException e) {
            logger.error(e, "Failed to reset default authorization for {0}, {1}, {2}", new Object[] {componentId, bindingClass, resourceId});
            throw new ProviderUpdateException(e, componentId);
         }
      }
   }

   private Principal createPrincipal(String principalName, boolean group) {
      // principal name is [user]@[domain]
      int index = principalName.indexOf('@');
      // Splits at the first '@': "user@domain" gives name "user" and domain "domain". With no '@'
      // it throws, and a leading '@' yields an empty name.
      if (index < 0) {
         throw new IllegalArgumentException("Invalid principal name: " + principalName);
      } else {
         return createPrincipal(principalName.substring(0, index), principalName.substring(index + 1), group);
      }
   }

   private Principal createPrincipal(PrincipalId principal, boolean group) {
      return createPrincipal(principal.getName(), principal.getDomain(), group);
   }

   private Principal createPrincipal(String name, String domain, boolean group) {
      Principal user = new PrincipalImpl();
      user.setName(domain + "\\" + name);
      user.setGroup(group);
      return user;
   }

   private AccessControl createAcl(Principal user, long[] roleIds) {
      AccessControl acl = new AccessControlImpl();
      acl.setPrincipal(user);
      // Propagation is turned on for every ACL built here.
      acl.setPropagate(true);
      acl.setRoles(roleIds);
      return acl;
   }

   @SuppressWarnings("unchecked")
   private boolean needsPermission(String componentId, Class<? extends Structure> bindingClass) {
      PullProviderComponentSettings settings = publishingFramework.getPullProviderComponentSettings(componentId);
      if (settings != null) {
         // Matching uses the exact Class object held in the settings' collection.
         return settings.getBindingClassesNeedPermission().contains(bindingClass);
      }
      return false;
   }

}
