package com.yi.lib;

public final class R {

    public static final class attr {
        public static final int adapterViewBackground = 2130771977;
        public static final int arithmeticAddSelector = 2130772024;
        public static final int arithmeticEditSelector = 2130772025;
        public static final int arithmeticReduceSelector = 2130772026;
        public static final int behindOffset = 2130772031;
        public static final int behindScrollScale = 2130772033;
        public static final int behindWidth = 2130772032;
        public static final int customExtension = 2130771974;
        public static final int defaultSrc = 2130771968;
        public static final int fadeDegree = 2130772039;
        public static final int fadeEnabled = 2130772038;
        public static final int footerBackground = 2130771979;
        public static final int footerPullText = 2130771986;
        public static final int footerRefreshingText = 2130771990;
        public static final int footerReleaseText = 2130771988;
        public static final int footerTextColor = 2130771981;
        public static final int headerPullText = 2130771985;
        public static final int headerRefreshingText = 2130771989;
        public static final int headerReleaseText = 2130771987;
        public static final int headerTextColor = 2130771980;
        public static final int horizontalTabIndicator = 2130772010;
        public static final int horizontalTextSelector = 2130772011;
        public static final int intervalTime = 2130771992;
        public static final int isAutoWheel = 2130771996;
        public static final int isCacheMem = 2130771970;
        public static final int isLoadFromNetwork = 2130771972;
        public static final int isNeedPoint = 2130771993;
        public static final int isOriginal = 2130771975;
        public static final int isSaveSD = 2130771971;
        public static final int isUseCustomExtension = 2130771973;
        public static final int mdActiveIndicator = 2130772004;
        public static final int mdContentBackground = 2130772001;
        public static final int mdDropShadow = 2130772008;
        public static final int mdDropShadowColor = 2130772007;
        public static final int mdDropShadowEnabled = 2130772005;
        public static final int mdDropShadowSize = 2130772006;
        public static final int mdMenuBackground = 2130772002;
        public static final int mdMenuSize = 2130772003;
        public static final int menuDrawerStyle = 2130772000;
        public static final int mdTouchBezelSize = 2130772009;
        public static final int mode = 2130771991;
        public static final int nameMode = 2130771976;
        public static final int pic_heigth = 2130771998;
        public static final int pic_width = 2130771997;
        public static final int pointImage = 2130771994;
        public static final int pointedImage = 2130771995;
        public static final int pulheaderBackground = 2130771978;
        public static final int pullDownRes = 2130771984;
        public static final int pullTextSize = 2130771982;
        public static final int pullUpRes = 2130771983;
        public static final int restrictionTime = 2130771999;
        public static final int selectorDrawable = 2130772041;
        public static final int selectorEnabled = 2130772040;
        public static final int shadowDrawable = 2130772036;
        public static final int shadowWidth = 2130772037;
        public static final int slidmode = 2130772028;
        public static final int soarSkyDialogBackgrond = 2130772018;
        public static final int soarSkyDialogBottomBackground = 2130772019;
        public static final int soarSkyDialogBottomStyle = 2130772013;
        public static final int soarSkyDialogButtonTextAppearance = 2130772022;
        public static final int soarSkyDialogLoadingStyle = 2130772023;
        public static final int soarSkyDialogMessageTextAppearance = 2130772021;
        public static final int soarSkyDialogNegativeButtonSelector = 2130772016;
        public static final int soarSkyDialogNeutralButtonSelector = 2130772017;
        public static final int soarSkyDialogPositiveButtonSelector = 2130772015;
        public static final int soarSkyDialogTitleBackground = 2130772014;
        public static final int soarSkyDialogTitleStyle = 2130772012;
        public static final int soarSkyDialogTitleTextAppearance = 2130772020;
        public static final int touchModeAbove = 2130772034;
        public static final int touchModeBehind = 2130772035;
        public static final int url = 2130771969;
        public static final int viewAbove = 2130772029;
        public static final int viewBehind = 2130772030;
        public static final int wheelContent = 2130772027;
    }

    public static final class color {
        public static final int bg = 2131099648;
        public static final int loading_tip_color = 2131099651;
        public static final int md__defaultBackground = 2131099650;
        public static final int tab_selected = 2131099649;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131165184;
        public static final int activity_vertical_margin = 2131165185;
    }

    public static final class drawable {
        public static final int arithmetic_add = 2130837506;
        public static final int arithmetic_add_over = 2130837507;
        public static final int arithmetic_edit = 2130837508;
        public static final int arithmetic_edit_over = 2130837509;
        public static final int arithmetic_reduce = 2130837510;
        public static final int arithmetic_reduce_over = 2130837511;
        public static final int btn_arithmetic_add = 2130837512;
        public static final int btn_arithmetic_edit = 2130837513;
        public static final int btn_arithmetic_reduce = 2130837514;
        public static final int btn_totop = 2130837531;
        public static final int btn_totop_selected = 2130837532;
        public static final int btn_totop_selector = 2130837533;
        public static final int com_sina_weibo_sdk_button_blue = 2130837537;
        public static final int com_sina_weibo_sdk_button_grey = 2130837538;
        public static final int com_sina_weibo_sdk_login_button_with_account_text = 2130837539;
        public static final int com_sina_weibo_sdk_login_button_with_frame_logo = 2130837540;
        public static final int com_sina_weibo_sdk_login_button_with_original_logo = 2130837541;
        public static final int dialog_bg = 2130837542;
        public static final int horizontal_tab_indicator = 2130837546;
        public static final int horizontal_text_selector = 2130837547;
        public static final int ic_com_sina_weibo_sdk_button_blue_focused = 2130837552;
        public static final int ic_com_sina_weibo_sdk_button_blue_normal = 2130837553;
        public static final int ic_com_sina_weibo_sdk_button_blue_pressed = 2130837554;
        public static final int ic_com_sina_weibo_sdk_button_grey_focused = 2130837555;
        public static final int ic_com_sina_weibo_sdk_button_grey_normal = 2130837556;
        public static final int ic_com_sina_weibo_sdk_button_grey_pressed = 2130837557;
        public static final int ic_com_sina_weibo_sdk_login_button_with_frame_logo_focused = 2130837558;
        public static final int ic_com_sina_weibo_sdk_login_button_with_frame_logo_normal = 2130837559;
        public static final int ic_com_sina_weibo_sdk_login_button_with_frame_logo_pressed = 2130837560;
        public static final int ic_com_sina_weibo_sdk_login_with_account_text_focused = 2130837561;
        public static final int ic_com_sina_weibo_sdk_login_with_account_text_normal = 2130837562;
        public static final int ic_com_sina_weibo_sdk_login_with_account_text_pressed = 2130837563;
        public static final int ic_com_sina_weibo_sdk_login_with_text = 2130837564;
        public static final int ic_com_sina_weibo_sdk_logo = 2130837565;
        public static final int image_progress = 2130837588;
        public static final int loading_icon = 2130837597;
        public static final int progress_bg = 2130837611;
        public static final int progress_indi = 2130837612;
        public static final int pulltorefresh_down_arrow = 2130837613;
        public static final int pulltorefresh_up_arrow = 2130837614;
        public static final int slide_title_bg = 2130837620;
        public static final int tab_item_bg = 2130837638;
    }

    public static final class id {
        public static final int btn_add = 2131034182;
        public static final int btn_reduce = 2131034180;
        public static final int btn_start = 2131034254;
        public static final int both = 2131034116;
        public static final int button1 = 2131034248;
        public static final int button2 = 2131034249;
        public static final int button3 = 2131034250;
        public static final int buttonPanel = 2131034246;
        public static final int contentPanel = 2131034242;
        public static final int customPanel = 2131034245;
        public static final int file = 2131034112;
        public static final int fill_parent = 2131034118;
        public static final int fullscreen = 2131034124;
        public static final int iv_image = 2131034256;
        public static final int iv_pic = 2131034253;
        public static final int left = 2131034121;
        public static final int leftSpacer = 2131034247;
        public static final int margin = 2131034123;
        public static final int match_parent = 2131034119;
        public static final int mdActiveViewPosition = 2131034130;
        public static final int mdContent = 2131034125;
        public static final int mdMenu = 2131034126;
        public static final int md__content = 2131034127;
        public static final int md__drawer = 2131034129;
        public static final int md__menu = 2131034128;
        public static final int message = 2131034244;
        public static final int none = 2131034117;
        public static final int parentPanel = 2131034241;
        public static final int path = 2131034113;
        public static final int pullDownFromTop = 2131034114;
        public static final int pullUpFromBottom = 2131034115;
        public static final int pull_to_refresh_image = 2131034239;
        public static final int pull_to_refresh_progress = 2131034238;
        public static final int pull_to_refresh_text = 2131034237;
        public static final int right = 2131034122;
        public static final int rightSpacer = 2131034251;
        public static final int scrollView = 2131034243;
        public static final int selected_view = 2131034131;
        public static final int tv_loading = 2131034252;
        public static final int tv_number = 2131034181;
        public static final int tv_text = 2131034179;
        public static final int tv_title = 2131034229;
        public static final int tv_wash = 2131034217;
        public static final int viewGroup = 2131034255;
        public static final int viewPager = 2131034143;
        public static final int wheel_container = 2131034257;
        public static final int wheel_point = 2131034259;
        public static final int wheel_title = 2131034258;
        public static final int wrap_content = 2131034120;
    }

    public static final class integer {
        public static final int image_cache_length = 2131230720;
    }

    public static final class layout {
        public static final int arithmetic = 2130903058;
        public static final int h_tab_content = 2130903075;
        public static final int h_tab_item = 2130903076;
        public static final int pull_to_refresh_header = 2130903090;
        public static final int slider_h_tab_content = 2130903094;
        public static final int soarsky_dialog = 2130903095;
        public static final int tutorial_item = 2130903097;
        public static final int tutorial_view = 2130903098;
        public static final int wheel_content = 2130903099;
        public static final int wheel_layout = 2130903100;
        public static final int wheel_point = 2130903101;
    }

    public static final class string {
        public static final int app_name = 2131296256;
        public static final int btn_start = 2131296266;
        public static final int com_sina_weibo_sdk_login = 2131296269;
        public static final int com_sina_weibo_sdk_login_with_weibo_account = 2131296268;
        public static final int com_sina_weibo_sdk_logout = 2131296270;
        public static final int compressing = 2131296257;
        public static final int loading = 2131296258;
        public static final int network_error = 2131296267;
        public static final int pull_to_refresh_pull_label = 2131296259;
        public static final int pull_to_refresh_refreshing_foot_label = 2131296264;
        public static final int pull_to_refresh_refreshing_head_label = 2131296263;
        public static final int pull_to_refresh_refreshing_label = 2131296262;
        public static final int pull_to_refresh_release_label = 2131296261;
        public static final int pull_to_refresh_tap_label = 2131296265;
        public static final int pull_up_to_refresh_pull_label = 2131296260;
    }

    public static final class style {
        public static final int Alert = 2131361792;
        public static final int AlertActivity = 2131361793;
        public static final int AlertFullScreen = 2131361794;
        public static final int AppBaseTheme = 2131361804;
        public static final int AppTheme = 2131361805;
        public static final int Theme_SoarSky = 2131361806;
        public static final int Theme_SoarSky_Light = 2131361809;
        public static final int Theme_SoarSky_Light_NoTitleBar = 2131361810;
        public static final int Theme_SoarSky_NoTitleBar = 2131361807;
        public static final int Theme_SoarSky_NoTitleBar_Translucent = 2131361808;
        public static final int Widget = 2131361802;
        public static final int Widget_MenuDrawer = 2131361803;
        public static final int soarSkyDialogBottomStyle = 2131361800;
        public static final int soarSkyDialogButtonTextAppearance = 2131361797;
        public static final int soarSkyDialogLoadingStyle = 2131361798;
        public static final int soarSkyDialogMessageTextAppearance = 2131361796;
        public static final int soarSkyDialogTitleStyle = 2131361799;
        public static final int soarSkyDialogTitleTextAppearance = 2131361795;
        public static final int wheelContent = 2131361801;
    }

    public static final class styleable {
        public static final int AsyncImageView_customExtension = 6;
        public static final int AsyncImageView_defaultSrc = 0;
        public static final int AsyncImageView_isCacheMem = 2;
        public static final int AsyncImageView_isLoadFromNetwork = 4;
        public static final int AsyncImageView_isOriginal = 7;
        public static final int AsyncImageView_isSaveSD = 3;
        public static final int AsyncImageView_isUseCustomExtension = 5;
        public static final int AsyncImageView_nameMode = 8;
        public static final int AsyncImageView_url = 1;
        public static final int MenuDrawer_mdActiveIndicator = 3;
        public static final int MenuDrawer_mdContentBackground = 0;
        public static final int MenuDrawer_mdDropShadow = 7;
        public static final int MenuDrawer_mdDropShadowColor = 6;
        public static final int MenuDrawer_mdDropShadowEnabled = 4;
        public static final int MenuDrawer_mdDropShadowSize = 5;
        public static final int MenuDrawer_mdMenuBackground = 1;
        public static final int MenuDrawer_mdMenuSize = 2;
        public static final int MenuDrawer_mdTouchBezelSize = 8;
        public static final int PullToRefresh_adapterViewBackground = 0;
        public static final int PullToRefresh_footerBackground = 2;
        public static final int PullToRefresh_footerPullText = 9;
        public static final int PullToRefresh_footerRefreshingText = 13;
        public static final int PullToRefresh_footerReleaseText = 11;
        public static final int PullToRefresh_footerTextColor = 4;
        public static final int PullToRefresh_headerPullText = 8;
        public static final int PullToRefresh_headerRefreshingText = 12;
        public static final int PullToRefresh_headerReleaseText = 10;
        public static final int PullToRefresh_headerTextColor = 3;
        public static final int PullToRefresh_mode = 14;
        public static final int PullToRefresh_pulheaderBackground = 1;
        public static final int PullToRefresh_pullDownRes = 7;
        public static final int PullToRefresh_pullTextSize = 5;
        public static final int PullToRefresh_pullUpRes = 6;
        public static final int RestrictionRepeatClickButton_restrictionTime = 0;
        public static final int SlidingMenu_behindOffset = 3;
        public static final int SlidingMenu_behindScrollScale = 5;
        public static final int SlidingMenu_behindWidth = 4;
        public static final int SlidingMenu_fadeDegree = 11;
        public static final int SlidingMenu_fadeEnabled = 10;
        public static final int SlidingMenu_selectorDrawable = 13;
        public static final int SlidingMenu_selectorEnabled = 12;
        public static final int SlidingMenu_shadowDrawable = 8;
        public static final int SlidingMenu_shadowWidth = 9;
        public static final int SlidingMenu_slidmode = 0;
        public static final int SlidingMenu_touchModeAbove = 6;
        public static final int SlidingMenu_touchModeBehind = 7;
        public static final int SlidingMenu_viewAbove = 1;
        public static final int SlidingMenu_viewBehind = 2;
        public static final int WheelView_intervalTime = 0;
        public static final int WheelView_isAutoWheel = 4;
        public static final int WheelView_isNeedPoint = 1;
        public static final int WheelView_pic_heigth = 6;
        public static final int WheelView_pic_width = 5;
        public static final int WheelView_pointImage = 2;
        public static final int WheelView_pointedImage = 3;
        public static final int[] AsyncImageView = {R.attr.defaultSrc, R.attr.url, R.attr.isCacheMem, R.attr.isSaveSD, R.attr.isLoadFromNetwork, R.attr.isUseCustomExtension, R.attr.customExtension, R.attr.isOriginal, R.attr.nameMode};
        public static final int[] MenuDrawer = {R.attr.mdContentBackground, R.attr.mdMenuBackground, R.attr.mdMenuSize, R.attr.mdActiveIndicator, R.attr.mdDropShadowEnabled, R.attr.mdDropShadowSize, R.attr.mdDropShadowColor, R.attr.mdDropShadow, R.attr.mdTouchBezelSize};
        public static final int[] PullToRefresh = {R.attr.adapterViewBackground, R.attr.pulheaderBackground, R.attr.footerBackground, R.attr.headerTextColor, R.attr.footerTextColor, R.attr.pullTextSize, R.attr.pullUpRes, R.attr.pullDownRes, R.attr.headerPullText, R.attr.footerPullText, R.attr.headerReleaseText, R.attr.footerReleaseText, R.attr.headerRefreshingText, R.attr.footerRefreshingText, R.attr.mode};
        public static final int[] RestrictionRepeatClickButton = {R.attr.restrictionTime};
        public static final int[] SlidingMenu = {R.attr.slidmode, R.attr.viewAbove, R.attr.viewBehind, R.attr.behindOffset, R.attr.behindWidth, R.attr.behindScrollScale, R.attr.touchModeAbove, R.attr.touchModeBehind, R.attr.shadowDrawable, R.attr.shadowWidth, R.attr.fadeEnabled, R.attr.fadeDegree, R.attr.selectorEnabled, R.attr.selectorDrawable};
        public static final int[] WheelView = {R.attr.intervalTime, R.attr.isNeedPoint, R.attr.pointImage, R.attr.pointedImage, R.attr.isAutoWheel, R.attr.pic_width, R.attr.pic_heigth};
    }
}
