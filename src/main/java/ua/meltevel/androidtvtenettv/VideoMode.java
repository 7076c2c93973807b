package ua.meltevel.androidtvtenettv;

/**
 * Lists the video scaling modes with their icon and label resources, and maps each mode to an
 * integer aspect code and back.
 */
public enum VideoMode {
    PROPORTIONAL(R.drawable.aspect_small_size, R.string.mode_prop),
    PROPORTIONAL_NO_MARGINS(R.drawable.aspect_big_size, R.string.mode_prop_no_margins),
    ASPECT_4_3(R.drawable.aspect_4_3, R.string.mode_4x3),
    ASPECT_16_9(R.drawable.aspect_16_9, R.string.mode_16x9),
    FILL(R.drawable.fullscreen_48, R.string.mode_fill);

    private int iconId;
    private int nameId;

    VideoMode(int iconId, int nameId) {
        this.iconId = iconId;
        this.nameId = nameId;
    }

    public int getIconId() {
        return iconId;
    }

    public int getNameId() {
        return nameId;
    }

    public boolean isProportional() {
        return this == PROPORTIONAL || this == PROPORTIONAL_NO_MARGINS;
    }

    /**
     * Each mode has a distinct code, which lets forAspect invert the mapping; the final return is
     * reached by no current constant.
     */
    public int getAspect() {
        switch (this) {
            case PROPORTIONAL:
                return 2;
            case PROPORTIONAL_NO_MARGINS:
                return 4;
            case ASPECT_4_3:
                return 1;
            case ASPECT_16_9:
                return 3;
            case FILL:
                return 0;
        }
        return 2;
    }

    /**
     * Returns the first mode whose code matches; for example, 3 gives ASPECT_16_9, and an unknown
     * code such as 7 gives PROPORTIONAL.
     */
    public static VideoMode forAspect(int aspect) {
        for (VideoMode type : values())
            if (type.getAspect() == aspect)
                return type;
        return PROPORTIONAL;
    }
}
