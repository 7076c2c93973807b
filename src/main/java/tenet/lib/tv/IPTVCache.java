/*
 * Keeps channel and timeshift URLs by key for two hours. TimedCache stamps each entry when it is
 * put. get returns null once the entry is that old, but leaves it in the map. clear empties both
 * maps.
 */
package tenet.lib.tv;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

class IPTVCache {

    static class TimedCache<T>{
        private final HashMap<String, Entry<T>> map = new HashMap<>();
        private final long validInterval;

        public TimedCache(long validInterval) {
            this.validInterval = validInterval;
        }

        public void put(String key, T val){
            map.put(key, new Entry<T>(val));
        }

        public T get(String key){
            Entry<T> e = map.get(key);
            // With a 2-hour interval, an entry put at 10:00 is returned until just before 12:00; a
            // missing key also yields null.
            if(e!=null && System.currentTimeMillis()-e.addTime<validInterval)
                return e.data;
            return null;
        }
    }

    static class Entry<T>{
        long addTime=System.currentTimeMillis();
        T data;

        public Entry(T data) {
            this.data = data;
        }
    }

    TimedCache<String> channelUrls = new TimedCache<>(TimeUnit.HOURS.toMillis(2));
    TimedCache<String> timeshiftUrls = new TimedCache<>(TimeUnit.HOURS.toMillis(2));

    public void clear() {
        channelUrls.map.clear();
        timeshiftUrls.map.clear();
    }
}
