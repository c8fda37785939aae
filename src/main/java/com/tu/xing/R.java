package com.tu.xing;

public final class R {
    private R() {
    }

    public static final class raw {
        public static final int plane = 2131755008;

        private raw() {
        }
    }

    public static final class xml {
        public static final int backup_rules = 2132017153;
        public static final int data_extraction_rules = 2132017154;
        public static final int file_provider_paths = 2132017155;

        private xml() {
        }
    }

    public static final class style {
        public static final int MaterialAlertDialog_App_Title_Text = 2131886358;
        public static final int TextAppearance_App_LabelLarge = 2131886455;
        public static final int Theme_途星 = 2131886672;
        public static final int ThemeOverlay_App_TabLayout = 2131886673;
        public static final int Widget_App_TabLayout = 2131886781;

        private style() {
        }
    }

    public static final class string {
        public static final int app_name = 2131820577;

        private string() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131623936;
        public static final int ic_launcher_round = 2131623937;

        private mipmap() {
        }
    }

    public static final class layout {
        public static final int activity_bmi = 2131492892;
        public static final int activity_chat_ai = 2131492893;
        public static final int activity_chat_ai_id = 2131492894;
        public static final int activity_couplet = 2131492895;
        public static final int activity_home = 2131492896;
        public static final int activity_image_bd_ai = 2131492897;
        public static final int activity_image_bd_ai_img = 2131492898;
        public static final int activity_image_bd_colorize = 2131492899;
        public static final int activity_image_compress = 2131492900;
        public static final int activity_image_to_local = 2131492901;
        public static final int activity_image_to_tx = 2131492902;
        public static final int activity_image_tx_swap = 2131492903;
        public static final int activity_litter_get = 2131492904;
        public static final int activity_login = 2131492905;
        public static final int activity_main = 2131492906;
        public static final int activity_register = 2131492907;
        public static final int activity_set = 2131492908;
        public static final int activity_share = 2131492909;
        public static final int activity_short_to_image = 2131492910;
        public static final int activity_short_to_video = 2131492911;
        public static final int activity_user_ai_img = 2131492912;
        public static final int activity_user_deplete = 2131492913;
        public static final int activity_user_log = 2131492914;
        public static final int activity_user_pay = 2131492915;
        public static final int activity_video_to_audio = 2131492916;
        public static final int dialog_view_down = 2131492933;
        public static final int dialog_view_edit = 2131492934;
        public static final int dialog_view_pay = 2131492935;
        public static final int dialog_view_shoimg = 2131492936;
        public static final int item_view_chatai = 2131492939;
        public static final int item_view_chatai_id = 2131492940;
        public static final int item_view_chip = 2131492941;
        public static final int item_view_chip_filter = 2131492942;
        public static final int item_view_couplet = 2131492943;
        public static final int item_view_deplete = 2131492944;
        public static final int item_view_imgai = 2131492945;
        public static final int item_view_litter = 2131492946;
        public static final int item_view_pay = 2131492947;
        public static final int item_view_shoimg = 2131492948;
        public static final int item_view_topbar = 2131492949;

        private layout() {
        }
    }

    public static final class id {
        public static final int BmiBot = 2131296259;
        public static final int BmiHeightEdit = 2131296260;
        public static final int BmiHeightLay = 2131296261;
        public static final int BmiSend = 2131296262;
        public static final int BmiTools = 2131296263;
        public static final int BmiToolsCard = 2131296264;
        public static final int BmiToolsLay = 2131296265;
        public static final int BmiTop = 2131296266;
        public static final int BmiTxt1 = 2131296267;
        public static final int BmiTxt2 = 2131296268;
        public static final int BmiTxt3 = 2131296269;
        public static final int BmiTxt4 = 2131296270;
        public static final int BmiTxt5 = 2131296271;
        public static final int BmiWidthEdit = 2131296272;
        public static final int BmiWidthLay = 2131296273;
        public static final int CHatIdNew = 2131296274;
        public static final int ChatAiBot = 2131296276;
        public static final int ChatAiBotImg = 2131296277;
        public static final int ChatAiEdit = 2131296278;
        public static final int ChatAiLogLeft = 2131296279;
        public static final int ChatAiLogLeftTxt = 2131296280;
        public static final int ChatAiLogRight = 2131296281;
        public static final int ChatAiLogRightTxt = 2131296282;
        public static final int ChatAiRey = 2131296283;
        public static final int ChatAiTopClose = 2131296284;
        public static final int ChatAiTopMore = 2131296285;
        public static final int ChatAiTopText = 2131296286;
        public static final int ChatIdRey = 2131296287;
        public static final int ChatIdTop = 2131296288;
        public static final int CouCopy = 2131296289;
        public static final int CouEdit = 2131296290;
        public static final int CouLay = 2131296291;
        public static final int CouPro = 2131296292;
        public static final int CouSend = 2131296293;
        public static final int CouTo = 2131296294;
        public static final int CouTools = 2131296295;
        public static final int CouTop = 2131296296;
        public static final int CouTxt = 2131296297;
        public static final int DiaDownPos = 2131296298;
        public static final int HomeSet = 2131296302;
        public static final int HomeUser = 2131296303;
        public static final int ImgBdAiBot = 2131296304;
        public static final int ImgBdAiDown = 2131296305;
        public static final int ImgBdAiEdit = 2131296306;
        public static final int ImgBdAiImgTop = 2131296307;
        public static final int ImgBdAiLay = 2131296308;
        public static final int ImgBdAiLog = 2131296309;
        public static final int ImgBdAiLogTxt = 2131296310;
        public static final int ImgBdAiPro = 2131296311;
        public static final int ImgBdAiRes = 2131296312;
        public static final int ImgBdAiSend = 2131296313;
        public static final int ImgBdAiSrc = 2131296314;
        public static final int ImgBdAiStyle = 2131296315;
        public static final int ImgBdAiTime = 2131296316;
        public static final int ImgBdAiTitle = 2131296317;
        public static final int ImgBdAiTop = 2131296318;
        public static final int ImgBdCoDown = 2131296319;
        public static final int ImgBdCoFileSel = 2131296320;
        public static final int ImgBdCoFileSelTxt = 2131296321;
        public static final int ImgBdCoPro = 2131296322;
        public static final int ImgBdCoSend = 2131296323;
        public static final int ImgBdCoSrc = 2131296324;
        public static final int ImgBdCoTo = 2131296325;
        public static final int ImgBdCoTools = 2131296326;
        public static final int ImgBdCoTop = 2131296327;
        public static final int ImgComCopy = 2131296328;
        public static final int ImgComFileSel = 2131296329;
        public static final int ImgComFileSelTxt = 2131296330;
        public static final int ImgComSend = 2131296331;
        public static final int ImgComTo = 2131296332;
        public static final int ImgComTools = 2131296333;
        public static final int ImgComTop = 2131296334;
        public static final int ImgComTxt = 2131296335;
        public static final int ImgComTxt1 = 2131296336;
        public static final int ImgLocDown = 2131296337;
        public static final int ImgLocFileSel = 2131296338;
        public static final int ImgLocFileSelTxt = 2131296339;
        public static final int ImgLocSend = 2131296340;
        public static final int ImgLocSlider = 2131296341;
        public static final int ImgLocSliderLay = 2131296342;
        public static final int ImgLocSrc = 2131296343;
        public static final int ImgLocTo = 2131296344;
        public static final int ImgLocTools = 2131296345;
        public static final int ImgLocTop = 2131296346;
        public static final int ImgTxDown = 2131296347;
        public static final int ImgTxFileSel = 2131296348;
        public static final int ImgTxFileSelTxt = 2131296349;
        public static final int ImgTxPro = 2131296350;
        public static final int ImgTxSend = 2131296351;
        public static final int ImgTxSlider = 2131296352;
        public static final int ImgTxSliderLay = 2131296353;
        public static final int ImgTxSliderTxt = 2131296354;
        public static final int ImgTxSrc = 2131296355;
        public static final int ImgTxSwDown = 2131296356;
        public static final int ImgTxSwFileSel = 2131296357;
        public static final int ImgTxSwFileSelTxt = 2131296358;
        public static final int ImgTxSwPro = 2131296359;
        public static final int ImgTxSwSend = 2131296360;
        public static final int ImgTxSwSrc = 2131296361;
        public static final int ImgTxSwTo = 2131296362;
        public static final int ImgTxSwTools = 2131296363;
        public static final int ImgTxSwTop = 2131296364;
        public static final int ImgTxTo = 2131296365;
        public static final int ImgTxTools = 2131296366;
        public static final int ImgTxTop = 2131296367;
        public static final int LitterBot = 2131296368;
        public static final int LitterEdit = 2131296369;
        public static final int LitterLay = 2131296370;
        public static final int LitterRey = 2131296371;
        public static final int LitterTop = 2131296372;
        public static final int LogFor = 2131296373;
        public static final int LogIn = 2131296374;
        public static final int LogReg = 2131296375;
        public static final int LogTop = 2131296376;
        public static final int MaliEdit = 2131296378;
        public static final int PassEdit = 2131296381;
        public static final int RegLog = 2131296382;
        public static final int RegTop = 2131296383;
        public static final int SetBug = 2131296390;
        public static final int SetLayTop = 2131296391;
        public static final int SetTop = 2131296392;
        public static final int SetVer = 2131296393;
        public static final int ShareBot = 2131296394;
        public static final int ShareLay = 2131296395;
        public static final int ShareSrc = 2131296396;
        public static final int ShareTop = 2131296397;
        public static final int ShareTxt = 2131296398;
        public static final int ShoImgBot = 2131296399;
        public static final int ShoImgDown = 2131296400;
        public static final int ShoImgEdit = 2131296401;
        public static final int ShoImgLay = 2131296402;
        public static final int ShoImgPro = 2131296403;
        public static final int ShoImgRey = 2131296404;
        public static final int ShoImgTools = 2131296405;
        public static final int ShoImgTop = 2131296406;
        public static final int ShoVidBot = 2131296407;
        public static final int ShoVidCard = 2131296408;
        public static final int ShoVidDown = 2131296409;
        public static final int ShoVidEdit = 2131296410;
        public static final int ShoVidLay = 2131296411;
        public static final int ShoVidPro = 2131296412;
        public static final int ShoVidSend = 2131296413;
        public static final int ShoVidTools = 2131296414;
        public static final int ShoVidTop = 2131296415;
        public static final int ShoVidTxt = 2131296416;
        public static final int UserAiPage = 2131296420;
        public static final int UserAiRv = 2131296421;
        public static final int UserAiTop = 2131296422;
        public static final int UserCouplet = 2131296423;
        public static final int UserDepPage = 2131296424;
        public static final int UserDepRv = 2131296425;
        public static final int UserDepTop = 2131296426;
        public static final int UserEdit = 2131296427;
        public static final int UserLogAiImg = 2131296428;
        public static final int UserLogDep = 2131296429;
        public static final int UserLogMail = 2131296430;
        public static final int UserLogMailLay = 2131296431;
        public static final int UserLogOut = 2131296432;
        public static final int UserLogPass = 2131296433;
        public static final int UserLogTime = 2131296434;
        public static final int UserLogTop = 2131296435;
        public static final int UserLogTu = 2131296436;
        public static final int UserLogTuLay = 2131296437;
        public static final int UserLogTuTitle = 2131296438;
        public static final int UserLogUser = 2131296439;
        public static final int UserPayRey = 2131296440;
        public static final int UserPayTop = 2131296441;
        public static final int UserSingIn = 2131296442;
        public static final int UserSingInTxt = 2131296443;
        public static final int VidAuDPro = 2131296444;
        public static final int VidAuDProTxt = 2131296445;
        public static final int VidAuDSend = 2131296446;
        public static final int VidAudCopy = 2131296447;
        public static final int VidAudFileSel = 2131296448;
        public static final int VidAudFileSelTxt = 2131296449;
        public static final int VidAudTo = 2131296450;
        public static final int VidAudTools = 2131296451;
        public static final int VidAudTop = 2131296452;
        public static final int VidAudTxt = 2131296453;
        public static final int diaShoImgDown = 2131296606;
        public static final int diaShoImgSend = 2131296607;
        public static final int dialog_view_edit = 2131296609;
        public static final int dialog_view_layout = 2131296610;
        public static final int itAiImgLay = 2131296695;
        public static final int itAiImgLoa = 2131296696;
        public static final int itAiImgRes = 2131296697;
        public static final int itAiImgSrc = 2131296698;
        public static final int itAiImgSrcLay = 2131296699;
        public static final int itAiImgStyle = 2131296700;
        public static final int itAiImgText = 2131296701;
        public static final int itChatIdLay = 2131296702;
        public static final int itChatIdName = 2131296703;
        public static final int itChatMore = 2131296704;
        public static final int itChatMoreLay = 2131296705;
        public static final int itCouBot = 2131296706;
        public static final int itCouText1 = 2131296707;
        public static final int itCouText2 = 2131296708;
        public static final int itCouTime = 2131296709;
        public static final int itDepName = 2131296710;
        public static final int itDepTime = 2131296711;
        public static final int itDepVla = 2131296712;
        public static final int itImgCard = 2131296713;
        public static final int itImgSrc = 2131296714;
        public static final int itLitterDate = 2131296715;
        public static final int itLitterImg = 2131296716;
        public static final int itLitterLay = 2131296717;
        public static final int itLitterName = 2131296718;
        public static final int itPayLay = 2131296719;
        public static final int itPayLay1 = 2131296720;
        public static final int itPayLay2 = 2131296721;
        public static final int itPayLay3 = 2131296722;
        public static final int itPayMoney1 = 2131296723;
        public static final int itPayMoney2 = 2131296724;
        public static final int itPayMoney3 = 2131296725;
        public static final int itPayMsg = 2131296726;
        public static final int itPayNo = 2131296727;
        public static final int itPayPay = 2131296728;
        public static final int itPayVla = 2131296729;
        public static final int itTopClose = 2131296730;
        public static final int itTopMore = 2131296731;
        public static final int itTopText = 2131296732;
        public static final int qChip = 2131296851;
        public static final int radioGroup = 2131296853;
        public static final int radioGroupLay = 2131296854;
        public static final int radio_button_1 = 2131296855;
        public static final int radio_button_2 = 2131296856;
        public static final int radio_button_3 = 2131296857;
        public static final int radio_button_4 = 2131296858;
        public static final int radio_button_5 = 2131296859;
        public static final int sAdImg = 2131296871;
        public static final int sAdLay = 2131296872;
        public static final int tChip = 2131296943;
        public static final int xChip = 2131297021;
        public static final int zChip = 2131297024;

        private id() {
        }
    }

    public static final class drawable {
        public static final int chatai_log_left = 2131165310;
        public static final int chatai_log_right = 2131165311;
        public static final int chevron_right = 2131165312;
        public static final int circle = 2131165313;
        public static final int cj2 = 2131165314;
        public static final int comments = 2131165315;
        public static final int copy = 2131165316;
        public static final int download = 2131165322;
        public static final int error = 2131165323;
        public static final int garbafe_hazardous = 2131165324;
        public static final int garbage_dry = 2131165325;
        public static final int garbage_recyclable = 2131165326;
        public static final int garbage_wet = 2131165327;
        public static final int ic_launcher_background = 2131165330;
        public static final int ic_launcher_foreground = 2131165331;
        public static final int ic_pay = 2131165339;
        public static final int image = 2131165340;
        public static final int left = 2131165341;
        public static final int logo = 2131165342;
        public static final int qrcode = 2131165411;
        public static final int send = 2131165429;
        public static final int set = 2131165430;
        public static final int trash = 2131165435;
        public static final int user = 2131165436;

        private drawable() {
        }
    }

    public static final class font {
        public static final int bold = 2131230720;

        private font() {
        }
    }

    public static final class color {
        public static final int black = 2131034145;
        public static final int black_200 = 2131034158;
        public static final int brown_200 = 2131034165;
        public static final int brown_700 = 2131034166;
        public static final int green_100 = 2131034227;
        public static final int green_200 = 2131034228;
        public static final int green_500 = 2131034229;
        public static final int green_700 = 2131034230;
        public static final int white = 2131034744;
        public static final int white_100 = 2131034757;
        public static final int white_200 = 2131034758;
        public static final int white_500 = 2131034759;

        private color() {
        }
    }
}
