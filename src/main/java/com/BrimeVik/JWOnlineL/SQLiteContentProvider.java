package com.BrimeVik.JWOnlineL;

import android.content.ContentProvider;

/**
 * The ThreadLocal gives each calling thread its own transaction flag, unset until first written.
 */
public abstract class SQLiteContentProvider extends ContentProvider {
 // Create a single instance of the inTransaction thread local.
 private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
 }
