/*
 * The counter starts at 0, so the first id is 1. It is shared by the whole process and starts over
 * with it, and incrementAndGet keeps ids distinct across threads.
 */
package com.BrimeVik.JWOnlineL;

import java.util.concurrent.atomic.AtomicInteger;

// Request codes for PendingIntents, a new one on every call, so no two intents replace each other.
public class UniqueIdGenerator {
   private static final AtomicInteger lastId = new AtomicInteger(0);

   public static int nextId() {
      return lastId.incrementAndGet();
   }
}
