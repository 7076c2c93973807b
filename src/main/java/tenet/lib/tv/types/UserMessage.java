/*
 * Holds the fixed set of feedback messages a user can pick, grouped by content section, plus an
 * "all works" choice per section. Type gives each section a page id and a localized label. Msg
 * stores each message's text, section, numeric code and optional parent, so TV entries form a tree
 * where follow-up answers point back to the question they refine. Msg exposes its code as its id
 * and translates its text through IPTV.str, falling back to the built-in text.
 */
package tenet.lib.tv.types;

import android.text.TextUtils;

import tenet.lib.base.Interfaces;
import tenet.lib.tv.IPTV;

public interface UserMessage {
    /**
     * Shared text for every section's "all works" choice, paired with ID_ALL_WORKS, which isOk
     * treats as the no-problem code.
     */
    String ALL_WORKS = "Все работает, я всем доволен";
    int ID_ALL_WORKS = 10_000_000;

    /**
     * Content section a message belongs to; pageId is not unique, since TV and TV_BROADCAST both
     * use 2.
     */
    enum Type {
        FILM(1),
        TV(2),
        CINEMA(3),
        RADIO(8),
        KARAOKE(4),
        TV_BROADCAST(2),
        ;
        public int pageId;

        Type(int pageId) {
            this.pageId = pageId;
        }

        /**
         * Localized label fetched through IPTV.str; RADIO and KARAOKE have no case and fall
         * through to the literal "UNKNOWN".
         */
        public String getWhere() {
            switch (this) {
                case FILM:
                    return IPTV.str("films");
                case TV:
                    return IPTV.str("tv_channels");
                case CINEMA:
                    return IPTV.str("kinozal");
                case TV_BROADCAST:
                    return IPTV.str("timemachine");
            }
            return "UNKNOWN";
        }
    }

    /**
     * Each constant is one selectable message. A constant with a parent is a sub-answer of that
     * parent, and the parent must be declared above it because an enum constant cannot refer to a
     * later one in its arguments.
     */
    enum Msg implements Interfaces.IdNamed {
        FILM_CANT_START("Данный фильм не запускается", Type.FILM, 11),
        FILM_NOT_WORK_SEEK("Не работает перемотка", Type.FILM, 12),
        FILM_NO_DESCRIPTION("Нет описания к фильму (неправильное описание)", Type.FILM, 13),
        FILM_FREEZE("При трансляции фильм замирает, рассыпается", Type.FILM, 14),
        FILM_ALL_FILMS_FREEZED("Все фильмы замирают, рассыпаются", Type.FILM, 15),
        FILM_ALL_NOT_WORKS("Не запускается ни один фильм", Type.FILM, 16),
        FILM_BAD_SOUND("Неполадки со звуком", Type.FILM, 18),
        FILM_ALL_WORKS(ALL_WORKS, Type.FILM, ID_ALL_WORKS),
        CINEMA_NO_FILMS("Нет фильмов в этом кинозале", Type.CINEMA, 21),
        CINEMA_NO_FILM_TRANS("Нет трансляции фильма", Type.CINEMA, 22),
        CINEMA_NO_FILM_DESC("Нет описания к фильму (неправильное описание)", Type.CINEMA, 23),
        CINEMA_FILM_FREEZE("При трансляции фильм замирает, рассыпается", Type.CINEMA, 24),
        CINEMA_ALL_FREEZE("Все фильмы замирают, рассыпаются", Type.CINEMA, 25),
        CINEMA_ALL_NOT_WORKS("Не запускается ни один фильм", Type.CINEMA, 26),
        CINEMA_BAD_SOUND("Неполадки со звуком", Type.CINEMA, 27),
        CINEMA_ALL_WORKS(ALL_WORKS, Type.CINEMA, ID_ALL_WORKS),
        KARAOKE_TRACK_NOT_LAUNCH("Не запускается данный трек", Type.KARAOKE, 31),
        KARAOKE_TRACK_FREEZE("При проигрывании трек замирает", Type.KARAOKE, 32),
        KARAOKE_ALL_TRACKS_FREEZE("Все треки, замирают, рассыпаются", Type.KARAOKE, 33),
        KARAOKE_ALL_TRACKS_NOT_LAUNCH("Не запускается ни один трек", Type.KARAOKE, 34),
        KARAOKE_ALL_WORKS(ALL_WORKS, Type.KARAOKE, ID_ALL_WORKS),
        RADIO_ALL_NOT_WORKS("Не работает ни одна радиостанция", Type.RADIO, 81),
        RADIO_NOT_WORKS("Не работает эта радиостанция", Type.RADIO, 82),
        RADIO_BAD_SOUND("Испорчен звук радиостанции", Type.RADIO, 83),
        RADIO_ALL_WORKS(ALL_WORKS, Type.RADIO, ID_ALL_WORKS),
        TV_BROADCAST_NOT_WORKS("Не работает Машина времени на этой передаче", Type.TV_BROADCAST, 1201),
        TV_BROADCAST_NOT_WORKS_ON_CHANNEL("Не работает Машина времени на этом канале", Type.TV_BROADCAST, 1202),
        TV_BROADCASTS_ALL_NOT_WORKS("Не работает Машина времени на всех каналах", Type.TV_BROADCAST, 1203),
        TV_BROADCASTS_ALL_WORKS(ALL_WORKS, Type.TV_BROADCAST, ID_ALL_WORKS),
        /**
         * Codes are not unique: several TV entries use 0, and 1002, 1004, 1005 and 1006 each
         * appear twice, so getId cannot tell such entries apart.
         */
        TV_CHANNELS_NOT_WORKS("Не показывает ни один TV-канал", Type.TV, 0),
        TV_CHANNEL_NOT_WORKS("Отсутствует или испорчен текущий канал", Type.TV, 0),
        TV_SLOW_CHANNEL_SWITCH("Каналы необычно медленно или неуверенно переключаются, надолго останавливаются или исчезают", Type.TV, 1007),
        TV_BAD_IMAGE("Каналы воспроизводятся с ошибками (цветные квадраты, замирания, заикания звука и т.п.)", Type.TV, 1008),
        TV_BAD_BROADCAST_LIST("Телепрограмма не соответствует", Type.TV, 1009),
        TV_ALL_WORKS(ALL_WORKS, Type.TV, ID_ALL_WORKS),
        TV_CHANNELS_NOT_WORKS_ALL("Не работают все каналы?", Type.TV, TV_CHANNELS_NOT_WORKS, 1001),
        TV_CHANNELS_NOT_WORKS_MANY("Не работает значительная часть каналов?", Type.TV, TV_CHANNELS_NOT_WORKS, 1006),
        /**
         * Carries ID_ALL_WORKS, so isOk returns true for it even though it sits under a complaint.
         */
        TV_CHANNELS_NOT_WORKS_SOME("Не работает всего несколько каналов и я сделаю отзыв отдельно по каждому", Type.TV, TV_CHANNELS_NOT_WORKS, ID_ALL_WORKS),

        TV_CHANNEL_NOT_WORKS_CURRENT("Неполадки наблюдаются только на этом канале", Type.TV, TV_CHANNEL_NOT_WORKS, 0),
        TV_CHANNEL_NOT_WORKS_MANY("Подобные неполадки наблюдаются и на некоторых других каналах", Type.TV, TV_CHANNEL_NOT_WORKS, 0),
        TV_CHANNEL_NOT_WORKS_ALL("Подобные неполадки наблюдаются на большинстве каналов", Type.TV, TV_CHANNEL_NOT_WORKS, 1006),
        TV_CHANNEL_BAD_SOUND_OR_VIDEO("Полностью отсутствует изображение и/или звук", Type.TV, TV_CHANNEL_NOT_WORKS_CURRENT, 1002),
        TV_CHANNEL_FREEZE("Изображение часто рассыпается и/или ненадолго замирает", Type.TV, TV_CHANNEL_NOT_WORKS_CURRENT, 1004),
        TV_CHANNEL_DUCK_SOUND("Изображение иногда замирает и/или звук \"крякает\"", Type.TV, TV_CHANNEL_NOT_WORKS_CURRENT, 1005),
        /**
         * Reuses the wording of the single-channel entries above and differs from them only in
         * parent.
         */
        TV_CHANNEL_MANY_BAD_SOUND_OR_VIDEO(TV_CHANNEL_BAD_SOUND_OR_VIDEO.msg, Type.TV, TV_CHANNEL_NOT_WORKS_MANY, 1002),
        TV_CHANNEL_MANY_FREEZE(TV_CHANNEL_FREEZE.msg, Type.TV, TV_CHANNEL_NOT_WORKS_MANY, 1004),
        TV_CHANNEL_MANY_DUCK_SOUND(TV_CHANNEL_DUCK_SOUND.msg, Type.TV, TV_CHANNEL_NOT_WORKS_MANY, 1005);

        public final String msg;
        /**
         * Null for top-level messages; set only through the four-argument constructor.
         */
        public final Msg parent;
        public final Type type;
        public final int msgNumber;

        Msg(String msg, Type type, Msg parent, int msgNumber) {
            this.msg = msg;
            this.parent = parent;
            this.type = type;
            this.msgNumber = msgNumber;
        }

        Msg(String msg, Type type, int msgNumber) {
            this(msg, type, null, msgNumber);
        }

        /**
         * Yields a top-level message with no parent and code 0.
         */
        Msg(String msg, Type type) {
            this(msg, type, 0);
        }

        /**
         * True for each *_ALL_WORKS constant and for TV_CHANNELS_NOT_WORKS_SOME, since all of them
         * carry ID_ALL_WORKS.
         */
        public boolean isOk() {
            return msgNumber == ID_ALL_WORKS;
        }

        @Override
        public String toString() {
            // Debug form, for example RADIO_ALL_WORKS prints as "RADIO" followed by the shared
            // all-works text.
            return type.name() + " " + msg;
        }

        @Override
        public CharSequence getName() {
            // Uses the raw text itself as the translation key. TextUtils.isEmpty also treats a
            // null result as empty, and in that case the built-in text is shown.
            String msg2 = IPTV.str(msg);
            return TextUtils.isEmpty(msg2) ? msg : msg2;
        }

        public boolean isTvType() {
            // Groups the time-shift section with live TV, matching their shared pageId.
            return type == Type.TV || type == Type.TV_BROADCAST;
        }

        @Override
        public String getId() {
            // Numeric code as a string, for example "1203" for TV_BROADCASTS_ALL_NOT_WORKS, so
            // duplicate codes yield equal ids.
            return String.valueOf(msgNumber);
        }
    }
}
