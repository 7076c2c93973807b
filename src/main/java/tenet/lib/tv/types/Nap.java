/*
 * Records a channel, a name and a date text that serves as the id. The constructor builds these
 * from a broadcast, and the record expires once its channel is gone or the date falls outside the
 * channel's archive days.
 */
package tenet.lib.tv.types;

import java.util.concurrent.TimeUnit;

import tenet.lib.base.Interfaces;
import tenet.lib.base.utils.TimeUtils;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.IPTVData;

/**
 * #####################################################################################
 * class Nap
 */
public class Nap implements Interfaces.IdNamed {

        public String CH_ID ;
        public String FINALDATE;
        public String NAPNAME;

        public Nap() {
        }

        public Channel getChannel() {
            return IPTV.getData().getChannelById(CH_ID);
        }

        public Nap(Broadcast broadcast, Channel channel, int before) {
            this.NAPNAME = broadcast.getStart(false) + " " + broadcast.name;
            this.CH_ID = channel.channelId;
            // before is in seconds, so 60 sets the date one minute after the broadcast starts.
            this.FINALDATE = TimeUtils.getDateText(broadcast.getStartMillis() + before * 1000L);
        }

        // expired when the channel is gone or the time is outside the channel's archive days
        public boolean isExpired() {
            Channel ch = getChannel();
            if (ch == null) return true;
            // With cacheDays 3, any time more than three days before the current time is expired.
            return getTime() > IPTVData.getCurTime() - TimeUnit.DAYS.toMillis(ch.cacheDays) ? false : true;
        }

        @Override
        public CharSequence getName() {
            return getChannel().getName() + " - " + NAPNAME;
        }

        @Override
        public String getId() {
            return FINALDATE;
        }

        public long getTime() {
            // Spaces and colons become dashes before parsing, so both are accepted as separators
            // in the text.
            return TimeUtils.getCalendarFromTextDate(FINALDATE.replace(' ', '-').replace(':', '-'), null).getTimeInMillis();
        }

        public String getDay() {
            // Texts of 10 characters or fewer give an empty day.
            if (FINALDATE.length() > 10) return FINALDATE.substring(0, 10);
            return "";
        }
}
