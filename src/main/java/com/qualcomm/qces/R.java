package com.qualcomm.qces;

public final class R {
    public static final class anim {
        public static final int clone_mask_exit_animation = 2130968576;
        public static final int clone_result_hide_rough_clip = 2130968577;
        public static final int result_toolbar_slide_in = 2130968578;
        public static final int splashscreen_fade = 2130968579;
    }

    public static final class array {
        public static final int demo_clone_mask_path = 2131099653;
        public static final int demo_clone_mask_size = 2131099652;
        public static final int demo_remove_mask1_path = 2131099649;
        public static final int demo_remove_mask1_size = 2131099648;
        public static final int demo_remove_mask2_path = 2131099651;
        public static final int demo_remove_mask2_size = 2131099650;
    }

    public static final class attr {
        public static final int actionButtonIcon = 2130771977;
        public static final int expandedStrokeWidth = 2130771972;
        public static final int fillOnMaskComplete = 2130771976;
        public static final int hitRectPadding = 2130771969;
        public static final int minHitRectSize = 2130771968;
        public static final int minMoveDelta = 2130771974;
        public static final int mode = 2130771970;
        public static final int overMaskDistance = 2130771975;
        public static final int snapClosedDistance = 2130771973;
        public static final int strokeWidth = 2130771971;
    }

    public static final class color {
        public static final int clone_mask_outline = 2131296265;
        public static final int gallery_selector = 2131296256;
        public static final int mask_image_view_gesture = 2131296266;
        public static final int mask_outline_complete = 2131296260;
        public static final int mask_outline_in_progress = 2131296259;
        public static final int mask_scribble_complete = 2131296262;
        public static final int mask_scribble_in_progress = 2131296261;
        public static final int remove_mask_scribble = 2131296267;
        public static final int resultToolbarButton = 2131296263;
        public static final int resultToolbarButtonPressed = 2131296264;
        public static final int snapdragon_background = 2131296257;
        public static final int snapdragon_background_bright = 2131296258;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131361799;
        public static final int activity_vertical_margin = 2131361800;
        public static final int demoHandPinchFocalX = 2131361795;
        public static final int demoHandPinchFocalY = 2131361796;
        public static final int demoHandSize = 2131361792;
        public static final int demoHandStretchFocalX = 2131361797;
        public static final int demoHandStretchFocalY = 2131361798;
        public static final int demoHandTouchFocalX = 2131361793;
        public static final int demoHandTouchFocalY = 2131361794;
        public static final int resultToolbarWidth = 2131361802;
        public static final int subImageFramePadding = 2131361801;
    }

    public static final class drawable {
        public static final int demo_hand_pinch = 2130837504;
        public static final int demo_hand_stretch = 2130837505;
        public static final int demo_hand_touch = 2130837506;
        public static final int icon_gallery = 2130837507;
        public static final int icon_save = 2130837508;
        public static final int icon_undo = 2130837509;
        public static final int image_for_rotation = 2130837510;
        public static final int my_progress_indeterminate = 2130837511;
        public static final int result_toolbar_button_background = 2130837512;
    }

    public static final class id {
        public static final int cloneResultBackground = 2131230726;
        public static final int cloneResultClipped = 2131230728;
        public static final int cloneResultToolbar = 2131230727;
        public static final int mask_background = 2131230724;
        public static final int mask_image = 2131230725;
        public static final int outline = 2131230720;
        public static final int removeMaskImage = 2131230729;
        public static final int removeProgressbar = 2131230731;
        public static final int removeResultToolbar = 2131230730;
        public static final int resultActionButton = 2131230732;
        public static final int resultSaveButton = 2131230733;
        public static final int rootLayout = 2131230722;
        public static final int scribble = 2131230721;
        public static final int spaceEqualToResultToolbar = 2131230723;
    }

    public static final class layout {
        public static final int activity_clone_mask = 2130903040;
        public static final int activity_clone_result = 2130903041;
        public static final int activity_remove_mask = 2130903042;
        public static final int demo_hand_image_view = 2130903043;
        public static final int fragment_result_toolbar = 2130903044;
    }

    public static final class string {
        public static final int demoCloneObject = 2131034114;
        public static final int demoCloneScene = 2131034113;
        public static final int demoRemoveScene = 2131034112;
        public static final int device_incompatible_error = 2131034121;
        public static final int image_saved = 2131034119;
        public static final int image_share_chooser_title = 2131034120;
        public static final int media_action_failed = 2131034118;
        public static final int media_not_mounted = 2131034117;
        public static final int title_objects = 2131034116;
        public static final int title_scenes = 2131034115;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131165184;
        public static final int AppTheme = 2131165185;
        public static final int MaskImageViewDefaultStyle = 2131165187;
        public static final int ResultToolbarPositioning = 2131165188;
        public static final int TextViewStyle = 2131165189;
        public static final int TranslateScaleImageViewDefaultStyle = 2131165186;
    }

    public static final class styleable {
        public static final int[] MaskImageView;
        public static final int MaskImageView_android_gestureColor = 0;
        public static final int MaskImageView_expandedStrokeWidth = 3;
        public static final int MaskImageView_fillOnMaskComplete = 7;
        public static final int MaskImageView_minMoveDelta = 5;
        public static final int MaskImageView_mode = 1;
        public static final int MaskImageView_overMaskDistance = 6;
        public static final int MaskImageView_snapClosedDistance = 4;
        public static final int MaskImageView_strokeWidth = 2;
        public static final int[] TranslateScaleImageView;
        public static final int TranslateScaleImageView_hitRectPadding = 1;
        public static final int TranslateScaleImageView_minHitRectSize = 0;

        static {
            MaskImageView = new int[]{16843381, 2130771970, 2130771971, 2130771972, 2130771973, 2130771974,
                    2130771975, 2130771976};
            TranslateScaleImageView = new int[]{2130771968, 2130771969};
        }
    }
}
