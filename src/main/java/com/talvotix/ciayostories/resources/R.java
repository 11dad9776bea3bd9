package com.talvotix.ciayostories.resources;

public final class R {
    public static final class drawable {
        public static final int notify_icon_small=0x7f02009d;
    }
}
