/*
 * Tries each pattern in turn on the trimmed text and returns the first date that consumes the
 * whole string, or null.
 */
package com.BrimeVik.JWOnlineL;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of feed items: RFC 822 dates as in RSS pubDate, with or without the day name
 * and the seconds, and the ISO 8601 dates of Atom feeds.
 */
public class DateParser {

   /**
    * Order matters: the first pattern that reads the whole text wins, so the fuller forms come
    * before their shorter variants.
    */
   private static final String[] PATTERNS = {
      "EEE, d MMM yyyy HH:mm:ss Z",
      "EEE, d MMM yyyy HH:mm:ss z",
      "EEE, d MMM yyyy HH:mm Z",
      "EEE, d MMM yyyy HH:mm z",
      "d MMM yyyy HH:mm:ss Z",
      "d MMM yyyy HH:mm:ss z",
      "d MMM yyyy HH:mm Z",
      "d MMM yyyy HH:mm z",
      "yyyy-MM-dd'T'HH:mm:ssXXX",
      "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
      "yyyy-MM-dd",
   };

   // Null when the text matches none of the patterns.
   public static Date parse(String text) {
      if (text == null)
         return null;
      String trimmed = text.trim();
      for (String pattern : PATTERNS) {
         // A fresh US-locale format for each pattern means English day and month names parse on
         // any device, and no format object is shared across threads.
         SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
         ParsePosition pos = new ParsePosition(0);
         Date date = format.parse(trimmed, pos);
         // The whole text must be read, or "2024-01-02T10:00" would pass as a bare date.
         if ((date != null) && (pos.getIndex() == trimmed.length()))
            return date;
      }
      return null;
   }
}
