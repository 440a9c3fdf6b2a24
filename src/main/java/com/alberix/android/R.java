package com.alberix.android;

public final class R {
    private R() {
    }


    public static final class xml {
        public static final int device_filter = 2131296256;

        private xml() {
        }
    }
}
