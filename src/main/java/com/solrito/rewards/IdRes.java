/*
 * Maps view names to integer resource ids through non-final static int fields, read at runtime
 * rather than inlined into callers. Most names carry a prefix such as account_, login_ or
 * walking2_ followed by an element name, and entries are sorted by name with values rising in that
 * order. The private constructor blocks instantiation.
 */
package com.solrito.rewards;

public final class IdRes {
    /**
     * The seven account_ ids are consecutive, 2131361840 through 2131361846.
     */
    public static int account_advertiseButton = 2131361840;
    public static int account_codeButton = 2131361841;
    public static int account_editButton = 2131361842;
    public static int account_feedbackButton = 2131361843;
    public static int account_logoutButton = 2131361844;
    public static int account_nameView = 2131361845;
    public static int account_privacyButton = 2131361846;
    /**
     * Values jump between groups: account_privacyButton is 2131361846 and ad_viewLayout
     * 2131361867, a gap of 21, so ids cannot be computed from a neighbour's value.
     */
    public static int ad_viewLayout = 2131361867;
    public static int ads_actionButton = 2131361871;
    public static int ads_descriptionView = 2131361872;
    public static int ads_progressView = 2131361873;
    /**
     * article_newsBoard 2131361883 follows ads_progressView 2131361873 after a gap of 10.
     */
    public static int article_newsBoard = 2131361883;
    public static int board_closeButton = 2131361896;
    public static int board_dataList = 2131361897;
    public static int board_titleView = 2131361898;
    public static int business_descriptionView = 2131361907;
    public static int business_linkEditor = 2131361908;
    public static int business_progressView = 2131361909;
    public static int business_submitButton = 2131361910;
    /**
     * buttonView has no prefix; it sorts after business_submitButton because at the third letter
     * 't' follows 's'.
     */
    public static int buttonView = 2131361913;
    /**
     * claim_actionButton 2131361930 lies 5 past challenge_titleView 2131361925.
     */
    public static int challenge_claimButton = 2131361923;
    public static int challenge_descriptionView = 2131361924;
    public static int challenge_titleView = 2131361925;
    public static int claim_actionButton = 2131361930;
    public static int claim_detailView = 2131361931;
    public static int claim_nameEditor = 2131361932;
    public static int claim_phoneEditor = 2131361933;
    /**
     * connect_ ids run 2131361952 to 2131361955, 19 past claim_phoneEditor 2131361933.
     */
    public static int connect_activityList = 2131361952;
    public static int connect_checkButton = 2131361953;
    public static int connect_menuBar = 2131361954;
    public static int connect_viewFlipper = 2131361955;
    public static int feature_actionButton = 2131362012;
    public static int feature_description = 2131362013;
    public static int feature_thumbnail = 2131362014;
    public static int feedback_messageEditor = 2131362015;
    public static int feedback_sendButton = 2131362016;
    public static int home_adLayout = 2131362049;
    public static int home_stepView = 2131362050;
    public static int home_userView = 2131362051;
    public static int inbox_messageButton = 2131362060;
    public static int inbox_messageList = 2131362061;
    public static int inbox_titleView = 2131362062;
    public static int link_descriptionView = 2131362082;
    public static int link_thumbnailView = 2131362083;
    public static int link_titleView = 2131362084;
    public static int login_facebookButton = 2131362087;
    public static int login_googleButton = 2131362088;
    public static int login_privacyButton = 2131362089;
    public static int login_progressBar = 2131362090;
    public static int main_chatButton = 2131362092;
    public static int main_fragmentView2 = 2131362093;
    public static int main_navigationView = 2131362094;
    public static int message_dateView = 2131362121;
    public static int message_descriptionView = 2131362122;
    public static int message_senderView = 2131362123;
    public static int message_thumbnailView = 2131362124;
    /**
     * The mission_ ids run 2131362128 to 2131362134, sorted by the word after the prefix.
     */
    public static int mission_challengeButton = 2131362128;
    public static int mission_checkButton = 2131362129;
    public static int mission_healthButton = 2131362130;
    public static int mission_historyButton = 2131362131;
    public static int mission_inviteButton = 2131362132;
    public static int mission_loginButton = 2131362133;
    public static int mission_playButton = 2131362134;
    /**
     * navigation_account 2131362165 and navigation_home 2131362175 are 10 apart, while
     * navigation_news and navigation_store sit at 2131362177 and 2131362178.
     */
    public static int navigation_account = 2131362165;
    public static int navigation_home = 2131362175;
    public static int navigation_news = 2131362177;
    public static int navigation_store = 2131362178;
    public static int network_descriptionView = 2131362179;
    public static int network_loadingView = 2131362180;
    public static int network_quoteView = 2131362181;
    public static int news_adLayout = 2131362184;
    public static int news_leaderboardButton = 2131362185;
    public static int play_buttonView = 2131362227;
    public static int play_gameView = 2131362228;
    public static int play_levelView = 2131362229;
    public static int play_timeView = 2131362230;
    public static int profile_emailView = 2131362234;
    public static int profile_locationSpinner = 2131362235;
    public static int profile_nameEditor = 2131362236;
    public static int profile_phoneEditor = 2131362237;
    public static int profile_updateButton = 2131362238;
    public static int rank_detailView = 2131362243;
    public static int rank_nameView = 2131362244;
    public static int rank_photoView = 2131362245;
    public static int rank_placeView = 2131362246;
    public static int referral_editBox = 2131362249;
    public static int referral_progressBar = 2131362250;
    public static int referral_shareButton = 2131362251;
    public static int referral_submitButton = 2131362252;
    public static int result_actionButton = 2131362254;
    public static int result_iconView = 2131362255;
    public static int result_instructionView = 2131362256;
    public static int result_pointView = 2131362257;
    public static int result_titleView = 2131362258;
    /**
     * social_ ids 2131362302 and 2131362303 follow result_titleView 2131362258 after a gap of 44.
     */
    public static int social_facebookButton = 2131362302;
    public static int social_instagramButton = 2131362303;
    public static int store_pointView = 2131362324;
    public static int store_voucherList = 2131362325;
    public static int sync_actionButton = 2131362329;
    public static int sync_privacyButton = 2131362330;
    public static int title_login = 2131362364;
    public static int title_special = 2131362365;
    public static int voucher_descriptionView = 2131362396;
    public static int voucher_thumbnailView = 2131362397;
    public static int voucher_titleView = 2131362398;
    /**
     * walking2_ entries come before walking_ because '2' sorts before '_'; their ids 2131362399 to
     * 2131362405 follow name order, placing forthMission 2131362402 before progressbar and
     * secondMission 2131362404, so mission numbering does not match id order.
     */
    public static int walking2_countView = 2131362399;
    public static int walking2_dateView = 2131362400;
    public static int walking2_firstMission = 2131362401;
    public static int walking2_forthMission = 2131362402;
    public static int walking2_progressbar = 2131362403;
    public static int walking2_secondMission = 2131362404;
    public static int walking2_thirdMission = 2131362405;
    /**
     * walking_ ids continue directly at 2131362406, one past walking2_thirdMission.
     */
    public static int walking_dateView = 2131362406;
    public static int walking_pointView = 2131362407;
    public static int walking_stepView = 2131362408;
    /**
     * welcome_feature 2131362409 is the largest id in the class.
     */
    public static int welcome_feature = 2131362409;

    /**
     * Private so the class is never instantiated; fields are reached statically.
     */
    private IdRes() {
    }
}
