package com.ixvatro.common.open;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int icon = 2131230973;
    }
}
