// Stand-in: the activity executor of the activity toolkit (no registry serves it).
package com.vmware.vcloud.activity.toolkit.simple.executor;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivityRun;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

/**
 * Runs SimpleActivity instances. submit() autowires the activity (its @Autowired fields) with
 * the bean factory it runs in, runs the hooks (those set with setHooks, else every
 * SimpleActivityHookAdapter bean), then the phases on the executor (a pool of daemon threads
 * unless one is set), and answers the future of the activity's result.
 */
public class SimpleActivityExecutor implements BeanFactoryAware {
   private static final Executor DEFAULT_EXECUTOR = Executors.newCachedThreadPool(
         new ThreadFactoryBuilder().setDaemon(true).setNameFormat("simple-activity-%d").build());

   private volatile BeanFactory beanFactory;
   private volatile List<SimpleActivityHookAdapter> hooks;
   private volatile Executor executor = DEFAULT_EXECUTOR;

   @Override
   public void setBeanFactory(BeanFactory beanFactory) {
      this.beanFactory = beanFactory;
   }

   public void setHooks(List<SimpleActivityHookAdapter> hooks) {
      this.hooks = new ArrayList<>(hooks);
   }

   public void setExecutor(Executor executor) {
      this.executor = executor;
   }

   public <T> ListenableFuture<T> submit(SimpleActivity<T> activity) {
      BeanFactory factory = beanFactory;
      if (factory instanceof AutowireCapableBeanFactory) {
         ((AutowireCapableBeanFactory) factory).autowireBean(activity);
      }
      return new SimpleActivityRun<>(activity, hooks(factory), executor).start();
   }

   private List<SimpleActivityHookAdapter> hooks(BeanFactory factory) {
      if (hooks != null) {
         return hooks;
      }
      if (factory instanceof ListableBeanFactory) {
         return new ArrayList<>(BeanFactoryUtils.beansOfTypeIncludingAncestors(
               (ListableBeanFactory) factory, SimpleActivityHookAdapter.class).values());
      }
      return new ArrayList<>();
   }
}
