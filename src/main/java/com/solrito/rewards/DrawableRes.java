/*
 * Maps drawable names to integer resource ids through non-final static int fields, which callers
 * read at runtime instead of inlining as constants. Names fall into two groups, bk_ and ic_, and
 * values rise with alphabetical name order. The private constructor blocks instantiation.
 */
package com.solrito.rewards;

public final class DrawableRes {
    /**
     * The eighteen bk_ ids are consecutive, running from 2131230844 to 2131230861.
     */
    public static int bk_activities = 2131230844;
    public static int bk_bottom = 2131230845;
    public static int bk_box = 2131230846;
    public static int bk_button = 2131230847;
    public static int bk_button_outline = 2131230848;
    public static int bk_challenge = 2131230849;
    public static int bk_device = 2131230850;
    public static int bk_dialog = 2131230851;
    public static int bk_facebook = 2131230852;
    public static int bk_instagram = 2131230853;
    public static int bk_leaderboard = 2131230854;
    public static int bk_playing = 2131230855;
    public static int bk_progress = 2131230856;
    public static int bk_round = 2131230857;
    public static int bk_tracking = 2131230858;
    public static int bk_vouchers = 2131230859;
    public static int bk_walk_points = 2131230860;
    public static int bk_walking = 2131230861;
    /**
     * The ic_ ids leave gaps: bk_walking 2131230861 jumps 60 to ic_ads 2131230921, and ic_calendar
     * 2131230924 jumps to ic_chat 2131230931, so no id here can be derived from its neighbour.
     */
    public static int ic_ads = 2131230921;
    public static int ic_business = 2131230923;
    public static int ic_calendar = 2131230924;
    public static int ic_chat = 2131230931;
    public static int ic_chat_blue = 2131230932;
    public static int ic_checked = 2131230933;
    public static int ic_close = 2131230936;
    public static int ic_correct = 2131230937;
    public static int ic_feedback = 2131230938;
    public static int ic_health = 2131230939;
    public static int ic_home = 2131230940;
    public static int ic_link = 2131230942;
    public static int ic_mail = 2131230946;
    public static int ic_news = 2131230951;
    public static int ic_next = 2131230952;
    public static int ic_phone = 2131230956;
    public static int ic_privacy = 2131230957;
    public static int ic_profile = 2131230958;
    public static int ic_rewards = 2131230959;
    public static int ic_share = 2131230961;
    public static int ic_store = 2131230962;
    public static int ic_sync = 2131230963;
    public static int ic_time = 2131230964;
    public static int ic_video = 2131230965;
    public static int ic_walking = 2131230966;
    public static int ic_wrong = 2131230967;

    private DrawableRes() {
    }
}
