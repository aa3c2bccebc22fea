package res;

import com.zalletia.dconnect.R;

public final class StyleAttrs {
    /** Index order: 0 track colour, 1 progress colour, 2 thumb drawable, 3 thumb radius, 4 corner radius, 5 track height. */
    public static final int[] CUSTOM_SEEK_BAR = R.styleable.CustomSeekBar;
}
