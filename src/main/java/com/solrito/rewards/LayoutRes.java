/*
 * Maps layout names to integer resource ids through non-final static int fields, grouped by prefix
 * such as activity_, dialog_, fragment_ and layout_, plus a few single names, sorted by name with
 * rising values; the private constructor blocks instantiation.
 */
package com.solrito.rewards;

public final class LayoutRes {
    public static int activity_health_connect = 2131558428;
    public static int activity_main = 2131558429;
    public static int activity_play = 2131558430;
    /**
     * The eleven dialog_ ids are consecutive, 2131558455 for dialog_ads through 2131558465 for
     * dialog_welcome.
     */
    public static int dialog_ads = 2131558455;
    public static int dialog_board = 2131558456;
    public static int dialog_business = 2131558457;
    public static int dialog_checkout = 2131558458;
    public static int dialog_feedback = 2131558459;
    public static int dialog_inbox = 2131558460;
    public static int dialog_login = 2131558461;
    public static int dialog_network = 2131558462;
    public static int dialog_profile = 2131558463;
    public static int dialog_referral = 2131558464;
    public static int dialog_welcome = 2131558465;
    /**
     * fragment_account is 2131558467, skipping 2131558466 after dialog_welcome.
     */
    public static int fragment_account = 2131558467;
    public static int fragment_home = 2131558468;
    public static int fragment_news = 2131558469;
    public static int fragment_store = 2131558470;
    public static int game_button = 2131558471;
    public static int header_image = 2131558472;
    public static int header_news = 2131558473;
    /**
     * layout_ad starts at 2131558476, three past header_news 2131558473.
     */
    public static int layout_ad = 2131558476;
    public static int layout_challenge = 2131558477;
    public static int layout_feature = 2131558478;
    public static int layout_link = 2131558479;
    public static int layout_message = 2131558480;
    public static int layout_rank = 2131558481;
    public static int layout_voucher = 2131558482;
    public static int layout_walking = 2131558483;
    public static int layout_walking2 = 2131558484;

    private LayoutRes() {
    }
}
