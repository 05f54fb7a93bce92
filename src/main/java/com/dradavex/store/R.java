package com.dradavex.store;

public final class R {
    public static final class string {
        public static final int billing_button_ok=0x7f040002;
        public static final int billing_not_supported_message=0x7f040001;
        public static final int billing_not_supported_title=0x7f040000;
        public static final int purchase_failed_message=0x7f040004;
        public static final int purchase_failed_title=0x7f040003;
    }
}
