package com.melvolor.wallcard;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f05005d;

        private color() {
        }
    }

    public static final class drawable {
        public static int account_feature_badge = 0x7f070077;
        public static int bg_app_gradient = 0x7f07007a;
        public static int bg_edition_adult = 0x7f07007b;
        public static int bg_edition_parent = 0x7f07007c;
        public static int bg_glass_panel = 0x7f07007d;
        public static int floating_ball_background = 0x7f07008b;
        public static int ic_launcher_foreground = 0x7f070090;
        public static int knowledge_float_logo_master = 0x7f070099;
        public static int overlay_card_background = 0x7f0700e1;
        public static int parent_hold_circle = 0x7f0700e2;
        public static int widget_background = 0x7f0700e6;

        private drawable() {
        }
    }

    public static final class id {
        public static int btnActivate = 0x7f080058;
        public static int btnActivationBack = 0x7f080059;
        public static int btnAgree = 0x7f08005a;
        public static int btnBuy30 = 0x7f08005b;
        public static int btnBuy365 = 0x7f08005c;
        public static int btnBuy90 = 0x7f08005d;
        public static int btnCampaignDismiss = 0x7f08005e;
        public static int btnCampaignOpen = 0x7f08005f;
        public static int btnCategory = 0x7f080060;
        public static int btnComplianceBack = 0x7f080061;
        public static int btnComplianceChooser = 0x7f080062;
        public static int btnComplianceMain = 0x7f080063;
        public static int btnDeleteAccount = 0x7f080064;
        public static int btnDisagree = 0x7f080065;
        public static int btnFloatingMode = 0x7f080066;
        public static int btnKnowledgeMap = 0x7f080067;
        public static int btnLegalBack = 0x7f080068;
        public static int btnLogout = 0x7f080069;
        public static int btnMapBack = 0x7f08006a;
        public static int btnMastered = 0x7f08006b;
        public static int btnMembership = 0x7f08006c;
        public static int btnMembershipBack = 0x7f08006d;
        public static int btnMessageBack = 0x7f08006e;
        public static int btnMessageCta = 0x7f08006f;
        public static int btnMessageDismiss = 0x7f080070;
        public static int btnMessages = 0x7f080071;
        public static int btnNextCard = 0x7f080072;
        public static int btnParentGuard = 0x7f080073;
        public static int btnParentHold = 0x7f080074;
        public static int btnParentNext = 0x7f080075;
        public static int btnParentPasswordBack = 0x7f080076;
        public static int btnParentPasswordSubmit = 0x7f080077;
        public static int btnParentSubject = 0x7f080078;
        public static int btnPreviousCard = 0x7f080079;
        public static int btnPrivacy = 0x7f08007a;
        public static int btnRefund = 0x7f08007b;
        public static int btnSdk = 0x7f08007c;
        public static int btnSubject = 0x7f08007d;
        public static int btnSupport = 0x7f08007e;
        public static int btnSwitchEdition = 0x7f08007f;
        public static int btnTerms = 0x7f080080;
        public static int btnTrial = 0x7f080081;
        public static int btnUpdateNow = 0x7f080082;
        public static int btnViewMembership = 0x7f080083;
        public static int cardCampaign = 0x7f080086;
        public static int displayModeGroup = 0x7f0800b6;
        public static int editionAdult = 0x7f0800c3;
        public static int editionParent = 0x7f0800c4;
        public static int etCode = 0x7f0800cb;
        public static int etParentActivationCode = 0x7f0800cc;
        public static int etParentConfirmPassword = 0x7f0800cd;
        public static int etParentNewPassword = 0x7f0800ce;
        public static int floatingBall = 0x7f0800df;
        public static int interval10 = 0x7f0800f7;
        public static int interval15 = 0x7f0800f8;
        public static int interval5 = 0x7f0800f9;
        public static int intervalGroup = 0x7f0800fa;
        public static int knowledgeMapList = 0x7f080102;
        public static int linkPrivacy = 0x7f08010b;
        public static int linkSdk = 0x7f08010c;
        public static int linkTerms = 0x7f08010d;
        public static int mapProgress = 0x7f080111;
        public static int mapProgressBar = 0x7f080112;
        public static int mapSubject = 0x7f080113;
        public static int messageList = 0x7f08012d;
        public static int modeBoth = 0x7f080130;
        public static int modePopup = 0x7f080131;
        public static int modeWallpaper = 0x7f080132;
        public static int overlayCampaignHint = 0x7f080172;
        public static int overlayCard = 0x7f080173;
        public static int overlayClose = 0x7f080174;
        public static int overlayContent = 0x7f080175;
        public static int overlayDragHandle = 0x7f080176;
        public static int overlayHold = 0x7f080177;
        public static int overlayLater = 0x7f080178;
        public static int overlayMastered = 0x7f080179;
        public static int overlayNext = 0x7f08017a;
        public static int overlayPrevious = 0x7f08017b;
        public static int overlayProgress = 0x7f08017c;
        public static int overlayResizeHandle = 0x7f08017d;
        public static int overlayScroll = 0x7f08017e;
        public static int progressActivate = 0x7f08018f;
        public static int progressBar = 0x7f080190;
        public static int progressParentPassword = 0x7f080191;
        public static int switchContent = 0x7f0801d6;
        public static int switchExam = 0x7f0801d7;
        public static int switchPromotion = 0x7f0801d8;
        public static int tilCode = 0x7f0801f7;
        public static int tilParentActivationCode = 0x7f0801f8;
        public static int tilParentConfirmPassword = 0x7f0801f9;
        public static int tilParentNewPassword = 0x7f0801fa;
        public static int tvActivationBadge = 0x7f08020b;
        public static int tvAppFilingMain = 0x7f08020c;
        public static int tvCampaignBody = 0x7f08020d;
        public static int tvCampaignTitle = 0x7f08020e;
        public static int tvCurrentAccount = 0x7f08020f;
        public static int tvDeleteStatus = 0x7f080210;
        public static int tvDescription = 0x7f080211;
        public static int tvEditionSubtitle = 0x7f080212;
        public static int tvEditionTitle = 0x7f080213;
        public static int tvLegalBody = 0x7f080214;
        public static int tvLegalTitle = 0x7f080215;
        public static int tvMembershipStatus = 0x7f080216;
        public static int tvMessage = 0x7f080217;
        public static int tvMessageBody = 0x7f080218;
        public static int tvMessageEmpty = 0x7f080219;
        public static int tvMessageTitle = 0x7f08021a;
        public static int tvMessageType = 0x7f08021b;
        public static int tvParentContent = 0x7f08021c;
        public static int tvParentIntro = 0x7f08021d;
        public static int tvParentPasswordMessage = 0x7f08021e;
        public static int tvParentPoint = 0x7f08021f;
        public static int tvParentTimer = 0x7f080220;
        public static int tvProgress = 0x7f080221;
        public static int tvStatus = 0x7f080222;
        public static int widgetContent = 0x7f08022f;
        public static int widgetMastered = 0x7f080230;
        public static int widgetNext = 0x7f080231;
        public static int widgetPrevious = 0x7f080232;
        public static int widgetProgress = 0x7f080233;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_activation = 0x7f0b001c;
        public static int activity_compliance_center = 0x7f0b001d;
        public static int activity_edition_chooser = 0x7f0b001e;
        public static int activity_knowledge_map = 0x7f0b001f;
        public static int activity_legal_document = 0x7f0b0020;
        public static int activity_main = 0x7f0b0021;
        public static int activity_membership = 0x7f0b0022;
        public static int activity_message_center = 0x7f0b0023;
        public static int activity_parent_guard = 0x7f0b0024;
        public static int activity_parent_password_reset = 0x7f0b0025;
        public static int activity_privacy_consent = 0x7f0b0026;
        public static int item_map_header = 0x7f0b0037;
        public static int item_map_light = 0x7f0b0038;
        public static int item_marketing_message = 0x7f0b0039;
        public static int overlay_knowledge = 0x7f0b0073;
        public static int widget_study = 0x7f0b0078;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int knowledge_float_server = 0x7f0f0000;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f10001c;
        public static int widget_description = 0x7f1000a0;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_WallCard = 0x7f110271;
        public static int Theme_WallCard_Dialog = 0x7f110272;
        public static int Widget_WallCard_Button = 0x7f11045e;
        public static int Widget_WallCard_Card = 0x7f11045f;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 0x7f130000;
        public static int study_widget_info = 0x7f130001;

        private xml() {
        }
    }
}
