/*
 * Runs Android services for Robolectric tests much as a device would. `install` resets
 * per-application state and configures the feed server and media players. It also routes each bind
 * to the binder of the service its intent names, and stops binds from counting as starts.
 * `service` hands out the single instance kept per class. `settle` repeatedly idles the main
 * looper, delivers queued starts through `onStartCommand` and drains each `IntentService` worker
 * looper, until a full pass finds nothing to do. All three share one static map, so call `install`
 * before any activity and `settle` after each action.
 */
package com.BrimeVik.JWOnlineL;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part that Robolectric leaves to the tests and the start command: it runs the services
 * the app starts (one instance per class, as the system keeps them), hands bound services their
 * clients, lets the main looper and the services' worker threads run, and starts the feed stand-in.
 */
public class Host {
   /**
    * One instance per service class, shared by `install`, `service` and `settle`; it is only
    * cleared when `install` sees a different application.
    */
   private static final Map<Class<?>, Service> services = new HashMap<>();
   /**
    * The application the map's instances belong to; compared by identity, so the first call and
    * each new application clear the map.
    */
   private static Application installedFor;
   /**
    * Pre-incremented before each delivery, so the first delivered start gets id 1; `install` never
    * resets it, so ids keep rising across tests in one class loader.
    */
   private static int startId;
   /** What the player finds in every data source: a track this long, ready this long after asked. */
   public static final int TRACK_MILLIS = 30000, PREPARE_MILLIS = 300;
   /**
    * Set by the create listener registered in `install`; it stays null until a player is made
    * after that call.
    */
   private static ShadowMediaPlayer lastPlayer;

   /** Starts the feed stand-in and registers the bound services; call before the first activity. */
   @SuppressWarnings("unchecked")
   public static void install(Class<?>... boundServices) {
      Application app = RuntimeEnvironment.getApplication();
      if (installedFor != app) {
         services.clear();
         installedFor = app;
         // A new application stands for a new process: no local broadcast receivers are left.
         ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
      }
      try {
         // The checked `IOException` is rethrown unchecked, so callers such as `@Before` methods
         // need no throws clause.
         feedserver.FeedServer.ensureStarted(new File("stubs/feed/files"));
      } catch (java.io.IOException e) {
         throw new RuntimeException(e);
      }
      // Every data source reports the same info, so any track lasts 30000 ms and is prepared 300
      // ms after it is asked for.
      ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, PREPARE_MILLIS));
      ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
      // Robolectric hands every bind the binder registered last; here each bind gets the binder of
      // the service its intent names, as on a device. New services are created once every binder is
      // known, since a service may bind another in its onCreate.
      Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
      // Maps each bound service's component to the connection data Robolectric recorded for it,
      // captured right after that service is registered.
      Map<ComponentName, Object> byComponent = new HashMap<>();
      // Controllers of services new to this application; their `onCreate` waits until every binder
      // is registered.
      List<ServiceController<Service>> created = new ArrayList<>();
      for (Class<?> cls : boundServices) {
         if (!services.containsKey(cls)) {
            created.add(Robolectric.buildService((Class<Service>) cls));
            // `get()` before `create()` returns an instance whose `onCreate` has not run, so its
            // `onBind` is called first.
            services.put(cls, created.get(created.size() - 1).get());
         }
         shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls),
               services.get(cls).onBind(new Intent(app, cls)));
         // `defaultServiceConnectionData` holds the entry just set by the line above, i.e. this
         // class's binder.
         byComponent.put(new ComponentName(app, cls), ReflectionHelpers.getField(instrumentation, "defaultServiceConnectionData"));
      }
      // Lookup order: an exact intent entry first, then the binder of the intent's component, then
      // the default. A bind to `AudioService` with no exact entry gets `AudioService`'s binder.
      ReflectionHelpers.setField(instrumentation, "serviceConnectionDataForIntent", new HashMap<Intent.FilterComparison, Object>() {
         @Override
         public Object getOrDefault(Object key, Object otherwise) {
            Object data = byComponent.get(((Intent.FilterComparison) key).getIntent().getComponent());
            return containsKey(key) ? get(key) : (data != null) ? data : otherwise;
         }
      });
      // Robolectric also queues each bind as a start; on a device a bind delivers no onStartCommand.
      ReflectionHelpers.setField(instrumentation, "startedServices", new ArrayList<Intent.FilterComparison>() {
         @Override
         public boolean add(Intent.FilterComparison intent) {
            // Any frame named `bindService` on the call stack marks the add as coming from a bind;
            // it returns false and queues nothing, so `settle` never starts it.
            for (StackTraceElement caller : new Throwable().getStackTrace())
               if (caller.getMethodName().equals("bindService")) return false;
            return super.add(intent);
         }
      });
      // Created in the order given to `install`; by now every binder is known to the lookup above.
      for (ServiceController<Service> controller : created)
         controller.create();
   }

   /** The one running instance of a service class, created on first use. */
   @SuppressWarnings("unchecked")
   public static <T extends Service> T service(Class<?> cls) {
      // Looks in the same map `install` fills. A missing class is built and created, so its
      // `onCreate` runs. A wrong `T` fails with a `ClassCastException` at the caller.
      Service service = services.get(cls);
      if (service == null) {
         service = Robolectric.buildService((Class<T>) cls).create().get();
         services.put(cls, service);
      }
      return (T) service;
   }

   /** The MediaPlayer made last (its data source, state, position). */
   public static ShadowMediaPlayer lastPlayer() {
      return lastPlayer;
   }

   /** Runs what the app posted and started until nothing is left to do. */
   public static void settle() {
      Application app = RuntimeEnvironment.getApplication();
      boolean busy = true;
      // Repeats because work on one looper may post to another or queue a start; it stops only
      // after a pass with no start and no busy worker.
      while (busy) {
         busy = false;
         // Runs only tasks already due; nothing here advances the clock, so delayed posts wait for
         // the caller to move time.
         shadowOf(Looper.getMainLooper()).idle();
         Intent intent;
         // Each queued start is removed and delivered to the class its component names, creating
         // that service if it is not yet in the map.
         while ((intent = shadowOf(app).getNextStartedService()) != null) {
            busy = true;
            try {
               // Flags are always 0.
               service(Class.forName(intent.getComponent().getClassName())).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
               throw new RuntimeException(e);
            }
         }
         for (Service service : services.values()) {
            // Only `IntentService`s have their own worker looper, read from the private
            // `mServiceLooper` field.
            if (service instanceof IntentService) {
               Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
               // Checked before idling, so a pass that ran worker tasks counts as busy and the
               // next pass delivers whatever those tasks posted or started.
               if (!shadowOf(looper).isIdle()) busy = true;
               shadowOf(looper).idle();
            }
         }
      }
   }
}
