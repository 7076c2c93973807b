/*
 * Maps film ids to lock codes for parental control and is stored as Gson JSON. A value of 1 marks
 * a film unlocked permanently, 2 locked permanently, and any other value is the time of a PIN
 * unlock, which counts as locked again once IPTV.PIN_UNLOCK_TIMEOUT has passed. Values of 10 and
 * up are treated as timestamps and lower ones as permanent codes.
 */
package tenet.lib.tv.types;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import tenet.lib.tv.IPTV;

/**
 * #####################################################################################
 * class LockedFilms
 */
public class LockedFilms extends HashMap<String, Long> {

      /**
       * transient keeps this out of the JSON. Keys are gathered here during iteration and removed
       * afterwards, because removing from the map while walking entrySet would throw
       * ConcurrentModificationException.
       */
      private transient ArrayList<String> mExpired = new ArrayList<>();

      public LockedFilms() { }

      public void addUnlockedFilm(Film film) {
          this.put(film.id, System.currentTimeMillis());
      }

      public void addPersistentLock(Film film, boolean lockAllServeces) {
          // Passing true stores 2 (always locked); false stores 1 (never locked).
          this.put(film.id, lockAllServeces ? 2l : 1l);
      }

      private boolean isUnlockExpired(long time) {
          return System.currentTimeMillis() - time > IPTV.PIN_UNLOCK_TIMEOUT;
      }

      // without an entry the film's own parental control flag decides
      public boolean isFilmLocked(Film film) {

          Long time = get(film.id);

          if (time == null) return film.isParentalControl();
          if (time == 1) return false; //work просмотр без контроля
          if (time == 2) return true;  //work закрыт на всегда

          return isUnlockExpired(time);
      }

      public static LockedFilms fromString(String json) {
          return new Gson().fromJson(json, LockedFilms.class);
      }

      public String getSaveString() {
          // Drops stale unlock timestamps so they are not saved.
          checkExpiredLock();
          return toString();
      }

      @Override
      public String toString() {
          return new Gson().toJson(this);
      }

      public void checkExpiredLock() {
          for (Map.Entry<String, Long> entry : this.entrySet()) {
              if (entry.getValue() >= 10 && isUnlockExpired(entry.getValue())) {
                  mExpired.add(entry.getKey());
              }
          }
          for(String id : mExpired) remove(id);
          mExpired.clear();
      }

      public boolean removePersistentLocks() {
          for (Map.Entry<String, Long> entry : this.entrySet()) {
              if (entry.getValue() < 10) {
                  mExpired.add(entry.getKey());
              }
          }
          // Reports whether any permanent code was removed.
          boolean res = mExpired.size() > 0;
          for(String id : mExpired) remove(id);
          mExpired.clear();
          return res;
      }

}// class LockedFilms
