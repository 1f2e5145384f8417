package com.amazon.diode.analyzer.library;

/**
 * Resource ids for this library's strings. Each constant is a fixed id, so the declaration order
 * does not matter.
 */
public final class R$string {
    public static final int permission_consume_analyses_description = 0x7f090002;
    public static final int permission_consume_analyses_label       = 0x7f090003;
    public static final int permission_manage_analyses_description  = 0x7f090004;
    public static final int permission_manage_analyses_label        = 0x7f090005;
    public static final int status_bar_notification_info_overflow   = 0x7f090006;
    public static final int captivePortalServer                     = 0x7f090001;
}
