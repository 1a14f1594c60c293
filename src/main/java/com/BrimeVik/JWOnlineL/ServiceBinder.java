/*
 * Holds the service only weakly, so the binder does not keep a destroyed service alive.
 * serviceReference.get() can return null once the service is collected.
 */
package com.BrimeVik.JWOnlineL;

import android.os.Binder;
import java.lang.ref.WeakReference;

/**
 * The binder every service of the app returns from onBind; clients read the service from it.
 */
public class ServiceBinder<T> extends Binder {
   public final WeakReference<T> serviceReference;

   public ServiceBinder(T service) {
      serviceReference = new WeakReference<T>(service);
   }
}
