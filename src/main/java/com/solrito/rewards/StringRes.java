/*
 * Maps string names to integer resource ids through non-final static int fields, read at runtime
 * instead of inlined into callers. A field holds only the id; the text itself has to be fetched
 * through Android's Resources lookup. Entries are sorted by name with values rising in that order,
 * and the private constructor blocks instantiation.
 */
package com.solrito.rewards;

public final class StringRes {
    /**
     * Ids leave gaps between neighbours: advertisement 2131951651 to app_name 2131951655 skips
     * three values, so no id can be derived from the one before it.
     */
    public static int access = 2131951643;
    public static int account = 2131951644;
    public static int accumulate = 2131951645;
    public static int activities = 2131951646;
    public static int ad = 2131951647;
    public static int advertise = 2131951648;
    public static int advertise_description = 2131951649;
    public static int advertise_link = 2131951650;
    public static int advertisement = 2131951651;
    public static int app_name = 2131951655;
    public static int attend = 2131951657;
    public static int attendance = 2131951658;
    public static int authenticate = 2131951659;
    public static int business = 2131951666;
    public static int challenges = 2131951674;
    /**
     * cheat_date sorts before checkout because at the fourth letter 'a' precedes 'c', and their
     * ids 2131951678 and 2131951679 follow that order.
     */
    public static int cheat_date = 2131951678;
    public static int checkout = 2131951679;
    public static int claim_submitted = 2131951680;
    public static int claim_walk = 2131951681;
    public static int close = 2131951683;
    /**
     * connecting jumps to 2131951726, 43 past close at 2131951683.
     */
    public static int connecting = 2131951726;
    public static int date = 2131951728;
    /**
     * Entries such as default_web_client_id, facebook_app_id and the google_ names below are ids
     * like any other; their text is stored in the string resources, not in this class.
     */
    public static int default_web_client_id = 2131951730;
    public static int description = 2131951731;
    public static int description_news = 2131951732;
    public static int developer = 2131951733;
    public static int edit_profile = 2131951734;
    public static int email = 2131951735;
    public static int facebook_app_id = 2131951741;
    public static int facebook_client_token = 2131951742;
    public static int fb_login_protocol_scheme = 2131951746;
    public static int feedback = 2131951748;
    public static int feedback_description = 2131951749;
    /**
     * first_mission 2131951757 and forth_mission 2131951758 are adjacent, while second_mission
     * 2131951964 and third_mission 2131951978 lie far off, since order follows the whole name
     * alphabetically.
     */
    public static int first_mission = 2131951757;
    public static int forth_mission = 2131951758;
    public static int game_again = 2131951759;
    public static int game_correct = 2131951760;
    public static int game_description = 2131951761;
    public static int game_level = 2131951762;
    public static int game_name = 2131951763;
    public static int game_next = 2131951764;
    public static int game_pause = 2131951765;
    public static int game_play = 2131951766;
    public static int game_points = 2131951767;
    public static int game_start = 2131951768;
    public static int game_time = 2131951769;
    public static int game_wrong = 2131951770;
    /**
     * gcm_defaultSenderId keeps its mixed case and sorts after game_wrong because at the second
     * letter 'c' follows 'a'.
     */
    public static int gcm_defaultSenderId = 2131951771;
    public static int google_api_key = 2131951775;
    public static int google_app_id = 2131951776;
    public static int google_crash_reporting_api_key = 2131951777;
    public static int google_storage_bucket = 2131951778;
    public static int health_connect = 2131951779;
    public static int health_download = 2131951780;
    public static int health_sync = 2131951781;
    public static int health_unavailable = 2131951782;
    public static int health_update = 2131951783;
    public static int hello = 2131951784;
    public static int helpline = 2131951785;
    public static int history = 2131951787;
    public static int home = 2131951788;
    public static int inbox = 2131951790;
    public static int information = 2131951791;
    public static int invitation = 2131951792;
    public static int invite = 2131951793;
    public static int leaderboard = 2131951795;
    public static int login = 2131951796;
    public static int login_required = 2131951797;
    public static int login_statement = 2131951798;
    public static int logout = 2131951799;
    /**
     * mission 2131951840 lies 41 past logout 2131951799, and next 2131951908 a further 68 on.
     */
    public static int mission = 2131951840;
    public static int next = 2131951908;
    public static int no_connection = 2131951909;
    public static int not_ready = 2131951910;
    public static int numbers = 2131951914;
    public static int phone = 2131951928;
    public static int points = 2131951929;
    /**
     * The points_ variants sort after points because a name sorts after any of its own prefixes;
     * their ids run 2131951930 to 2131951934.
     */
    public static int points_claimed_before = 2131951930;
    public static int points_fully_redeemed = 2131951931;
    public static int points_not_enough = 2131951932;
    public static int points_ongoing = 2131951933;
    public static int points_rewarded = 2131951934;
    public static int privacy = 2131951935;
    public static int privacy_policy = 2131951936;
    public static int profile = 2131951937;
    public static int progress_available = 2131951938;
    public static int progress_start = 2131951939;
    public static int project_id = 2131951940;
    /**
     * purchase_ ids run consecutively from 2131951941 to 2131951946 in name order: cancelled,
     * done, error, inactive, ongoing, post.
     */
    public static int purchase_cancelled = 2131951941;
    public static int purchase_done = 2131951942;
    public static int purchase_error = 2131951943;
    public static int purchase_inactive = 2131951944;
    public static int purchase_ongoing = 2131951945;
    public static int purchase_post = 2131951946;
    public static int read = 2131951947;
    public static int referral = 2131951948;
    public static int referral_description = 2131951949;
    public static int referral_enter = 2131951950;
    public static int referral_example = 2131951951;
    public static int referral_restriction = 2131951952;
    public static int second_mission = 2131951964;
    public static int share = 2131951965;
    public static int special = 2131951969;
    public static int state = 2131951970;
    public static int states = 2131951971;
    public static int steps = 2131951973;
    public static int stock = 2131951974;
    public static int store = 2131951975;
    public static int submit = 2131951976;
    public static int subtitle_title = 2131951977;
    public static int third_mission = 2131951978;
    public static int title_ads = 2131951979;
    public static int title_reads = 2131951980;
    public static int title_task = 2131951981;
    public static int track = 2131951982;
    public static int tutorial = 2131951983;
    public static int username = 2131951984;
    public static int vouchers = 2131951985;
    public static int walk = 2131951986;
    public static int walk_device = 2131951987;
    public static int watch = 2131951988;
    /**
     * welcome 2131951990 skips 2131951989 after watch 2131951988.
     */
    public static int welcome = 2131951990;

    /**
     * Private so the class is never instantiated; fields are reached statically.
     */
    private StringRes() {
    }
}
