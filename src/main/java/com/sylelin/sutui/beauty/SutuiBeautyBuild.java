/*
 * Holds fixed tuning values for the beauty pipeline: on/off switches, gains and caps, smoothing
 * factors, frame counts, millisecond timeouts, thresholds, string keys and asset paths. No field
 * changes after class initialization and no instance can be made, so every value is read through
 * the class name. sutuiSharpenMul is the one method and returns a fixed number. Each field is a
 * static final primitive or String set from a literal, so the Java compiler copies its value into
 * every class that reads it. A changed value therefore takes effect only in classes that are
 * recompiled.
 */
package com.sylelin.sutui.beauty;

/**
 * Build-time tuning constants for the beauty pipeline.
 */
public final class SutuiBeautyBuild {
    private SutuiBeautyBuild() {}

    public static final String BUILD_ID = "20260817-sutui-beauty-p12-v1097-thinBoost";
    public static final boolean LOG_REENTRY_GEOMETRY = true;
    public static final boolean LANDMARK_IGNORE_ANALYSIS_CROP = false;
    public static final boolean LANDMARK_SKIP_COVER_WHEN_CROP = false;
    /**
     * Relative path with no leading slash. SUTUI_STYLE_ASSET sits in the same composer folder,
     * while FACE_LANDMARKER_ASSET and HAND_LANDMARKER_ASSET sit together under nn.
     */
    public static final String SUTUI_EFFECT_ASSET = "composer/sutui_effect_nodes.json";
    public static final boolean SUTUI_EFFECT_PACK = true;
    public static final boolean SUTUI_LENS_USM = true;
    public static final int SUTUI_SHARPEN_MODE = 2;

    /**
     * Unlike the constant fields, a method call is not inlined at compile time, so callers see a
     * new value here without being rebuilt. It returns the same 3.35 as
     * PREPROCESS_SHARP_MUL_CLEAR, but as a separate literal, so editing one leaves the other
     * unchanged.
     */
    public static float sutuiSharpenMul() {
        return 3.35f;
    }

    public static final boolean SUTUI_DEYELLOW = true;
    /**
     * The smoothing value exceeds the whitening value below, 0.22 against 0.16.
     */
    public static final float SMOOTH_AUTO_DEYELLOW = 0.22f;
    public static final float WHITE_AUTO_DEYELLOW = 0.16f;

    public static final boolean SUTUI_WARM_BRIGHTEN = false;
    /**
     * The filter and skin-tone settings agree: both default flags are false, both keys are the
     * literal none and both strengths are 0.
     */
    public static final boolean SUTUI_FILTER_DEFAULT = false;
    public static final boolean SUTUI_SKIN_TONE_DEFAULT = false;
    public static final String SUTUI_FILTER_KEY = "none";
    public static final String SUTUI_SKIN_TONE_KEY = "none";
    public static final int SUTUI_FILTER_STRENGTH = 0;
    public static final int SUTUI_SKIN_TONE_STRENGTH = 0;
    public static final boolean SUTUI_STYLE_PACK = true;
    public static final String SUTUI_STYLE_ASSET = "composer/sutui_style_presets.json";
    public static final String SUTUI_STYLE_DEFAULT = "sutui_porcelain";
    public static final boolean ALLOW_SPATIAL_DENOISE_FROM_TNR = true;
    /**
     * At 1.0 this multiplier leaves any value it scales unchanged. COORD_FAIL_HARD_DEGRADE and
     * COORD_FAIL_CRUSH_EFFECT further down are both false.
     */
    public static final float COORD_FAIL_BEAUTY_MUL = 1.0f;

    public static final boolean SCHEME_VARIANCE_GUIDED = true;
    public static final int SOFTGATE_COLLAPSE_HOLD = 22;

    public static final boolean LIVE_RECORD_RAW_MASTER = true;
    public static final boolean PREVIEW_RECORD_SAME_BUS = true;
    /**
     * At 0.035 this is roughly twice MOTION_STALE_JUMP_MIN and WHITEN_MOTION_HARD_THR, both 0.018,
     * and more than four times WHITEN_MOTION_THR at 0.008.
     */
    public static final float MOTION_JUMP_KILL = 0.035f;
    /**
     * 192 is well under TEETH_SAMEFRAME_EDGE_CAP at 480.
     */
    public static final int MAKEUP_SAMEFRAME_EDGE = 192;
    public static final boolean PREVIEW_COVER_FIXED_916 = false;

    public static final boolean SUTUI_FLOW_HOLD = true;
    /** 0 表示关闭。 */
    public static final int DEFAULT_BG_SOFT = 0;

    public static final boolean FORCE_FLIP_Y_OFF = false;

    public static final boolean PREVIEW_COVER_STABLE_BUFFER = true;
    /**
     * PREVIEW_COVER_TO_IDENTITY, FIXED_Y_BIAS and FOV_RESIDUAL_Y are all 0f.
     */
    public static final float PREVIEW_COVER_TO_IDENTITY = 0f;
    public static final boolean PREVIEW_UV_IDENTITY_WITH_LAYOUT_COVER = true;
    public static final float PREVIEW_FOV_WIDEN = 0.55f;

    public static final boolean LOCK_MIRROR_TO_FACING = true;
    public static final float FIXED_Y_BIAS = 0f;
    public static final boolean FREEZE_Y_BIAS = true;

    public static final boolean COORD_FAIL_HARD_DEGRADE = false;
    public static final boolean COORD_FAIL_CRUSH_EFFECT = false;

    /**
     * The stale limit is below the lost limit, 120 against 400 milliseconds; at 30 frames per
     * second that is about 3.6 and 12 frames.
     */
    public static final long LANDMARK_STALE_MS = 120L;
    public static final long LANDMARK_LOST_MS = 400L;
    /**
     * FACING_WARM_FRAMES at 8 is shorter than RESHAPE_SESSION_WARM_FRAMES at 12.
     */
    public static final int FACING_WARM_FRAMES = 8;
    /**
     * The idle value is more than three times the turn value, 0.708 against 0.20.
     */
    public static final float SG_FADE_IDLE = 0.708f;
    public static final float SG_FADE_TURN = 0.20f;

    /**
     * The EMA factors in this class run from 0.09 for NOSE_ANCHOR_EMA up to 0.97 for
     * SKIN_GATE_LOST_EMA, with this one at 0.88.
     */
    public static final float BEAUTY_WEIGHT_EMA = 0.88f;
    /**
     * Ease gammas are 1.50 here, 1.18 for WHITE_EASE_GAMMA and 1.00 for SMOOTH_EASE_GAMMA and
     * TEETH_EASE_GAMMA. Used as a power on a 0 to 1 input, 1.50 turns 0.5 into about 0.354, while
     * 1.00 leaves it unchanged.
     */
    public static final float SLIDER_EASE_GAMMA = 1.50f;
    public static final float BEAUTY_MS_BUDGET = 3.50f;
    /**
     * The gain is above the cap. If a value is scaled by 1.12 and then capped at 1.00, inputs
     * above about 0.893 end at the cap; for example, 0.95 becomes 1.064 before capping.
     */
    public static final float BEAUTY_WHITE_GAIN = 1.12f;
    public static final float BEAUTY_WHITE_CAP = 1.00f;
    public static final float BEAUTY_EYE_BRIGHT_GAIN = 1.55f;
    public static final float BEAUTY_TEETH_GAIN = 2.20f;
    public static final float BEAUTY_BLUSH_GAIN = 1.00f;
    public static final float BEAUTY_LIPSTICK_GAIN = 1.00f;
    public static final float BEAUTY_THIN_FACE_GAIN = 0.624f;
    public static final float BEAUTY_SMOOTH_GAIN = 1.00f;
    /**
     * With a 2.20 boost and BEAUTY_SMOOTH_CAP at 1.30, a scaled value reaches that cap from inputs
     * of about 0.591; for example, 0.6 gives 1.32.
     */
    public static final float SMOOTH_STRENGTH_BOOST = 2.20f;
    public static final float SMOOTH_UI_FULL_EQ = 1.00f;
    public static final float BEAUTY_SMOOTH_CAP = 1.30f;
    public static final float BEAUTY_MID_BOOST = 2.15f;
    /**
     * As a multiplier, 0 zeroes its product. As a power, the 1.00 gamma on the next line leaves
     * its input unchanged.
     */
    public static final float TEETH_SHARP_GAIN = 0.00f;
    public static final float TEETH_EASE_GAMMA = 1.00f;

    public static final float FREQ_APPLY_CAP = 1.00f;

    public static final float RESHAPE_LOST_DECAY = 0.45f;
    /**
     * If this fade were applied once per frame, three frames would give 0.96^3 ≈ 0.885, still
     * above the 0.88 floor, and a fourth would give about 0.849, under it.
     */
    public static final float BEAUTY_HOLD_FADE = 0.96f;
    public static final float BEAUTY_HOLD_FADE_FLOOR = 0.88f;
    public static final float SMOOTH_CHROMA_MIX = 0f;

    /**
     * Both half-resolution boosts are above 1, as is HALF_RES_CHROMA_BOOST at 1.12, while
     * LOW_FREQ_HALF_RES further down is false.
     */
    public static final float HALF_RES_LOCAL_CONTRAST_BOOST = 1.22f;
    public static final float HALF_RES_USM_BOOST = 1.35f;
    public static final float SMART_LIGHT_AMT = 0.22f;

    public static final boolean FORBID_OVAL_SKIN_DOMAIN = true;
    public static final boolean FORBID_MC_HAIR_LEAVE_IN_SMOOTH = true;

    public static final float FAR_SMOOTH_MUL_FLOOR = 0.92f;

    /**
     * POSE_SMOOTH_FLOOR at 0.94 is slightly above FAR_SMOOTH_MUL_FLOOR at 0.92.
     */
    public static final float POSE_SMOOTH_FLOOR = 0.94f;
    public static final float POSE_KABSCH_BLEND = 0.58f;

    public static final float WHITE_EASE_GAMMA = 1.18f;

    public static final float WHITEN_MOTION_THR = 0.008f;

    public static final float WHITEN_HIGH_THR = 0.80f;
    /**
     * NEAR_FACE_HH is the lowest of the near-face sizes: 0.28 here, then DIGI_WIDE_NEAR_HH0 at
     * 0.32, EXTREME_NEAR_FACE_HH at 0.36 and DIGI_WIDE_NEAR_HH1 at 0.48.
     */
    public static final float NEAR_FACE_HH = 0.28f;

    public static final int ACCEPT_FAIL_HOLD_FRAMES = 3;
    public static final boolean ALLOW_BEARD_FADE = true;
    public static final boolean ALLOW_JAW_CONTOUR = false;
    public static final boolean ALLOW_LUMA_ADAPT = false;
    public static final boolean ALLOW_POSE_ADAPT = false;
    public static final boolean ALLOW_SCENE_LAB = false;
    public static final boolean ALLOW_SMART_LIGHT = true;
    public static final boolean ALLOW_TEETH_WHITEN = true;
    public static final boolean ANCHOR_MESH_ONLY = true;
    /**
     * The hard pitch value is about twice the soft one, 0.55 against 0.28.
     */
    public static final float ANCHOR_PITCH_HARD = 0.55f;
    public static final float ANCHOR_PITCH_SOFT = 0.28f;
    /**
     * All three texture-keep values are 0, so any sum or product built only from them is 0.
     */
    public static final float AUTO_TEXTURE_KEEP_BASE = 0f;
    public static final float AUTO_TEXTURE_KEEP_BY_SMOOTH = 0f;
    public static final float AUTO_TEXTURE_KEEP_CAP = 0f;
    /**
     * FACE_HOLD_FRAMES and MESH_EMPTY_HOLD_FRAMES share this count of 48 frames, and
     * NEAR_FACE_HOLD_FRAMES is twice that at 96.
     */
    public static final int COLD_BOOT_WEAK_FRAMES = 48;
    public static final boolean DIAG_KILL_PREPROCESS_FX = true;
    public static final float DIGI_WIDE_NEAR_HH0 = 0.32f;
    public static final float DIGI_WIDE_NEAR_HH1 = 0.48f;
    public static final boolean DISABLE_RESHAPE_WHEN_UV_BAD = true;
    public static final boolean ENFORCE_PRODUCT_BEAUTY_FLOOR = true;
    public static final float EXTREME_NEAR_FACE_HH = 0.36f;
    /**
     * EYE_MID_PAINT_HI at 0.68 is above EYE_MID_PAINT_LO at 0.40, leaving a band 0.28 wide.
     */
    public static final float EYE_MID_PAINT_HI = 0.68f;
    public static final float EYE_MID_PAINT_LO = 0.40f;
    public static final boolean FACE_ANCHOR_PASSTHROUGH = true;
    /**
     * The reject bounds are symmetric about 0.5: 0.04 and 0.96 are each 0.46 from it and add up to
     * 1.
     */
    public static final float FACE_CY_REJECT_HI = 0.96f;
    public static final float FACE_CY_REJECT_LO = 0.04f;
    public static final int FACE_HOLD_FRAMES = 48;
    public static final String FACE_LANDMARKER_ASSET = "nn/face_landmarker.task";
    public static final boolean FORBID_LIGHTING_MAKEUP = true;
    public static final boolean FORBID_MAKEUP_MASK = true;
    public static final boolean FORBID_TEETH_MESH_FILL = true;
    /**
     * Of the seven FORCE_DISABLE switches, only FORCE_DISABLE_NARROW_NOSE and FORCE_DISABLE_TNR
     * are true; the other five are false.
     */
    public static final boolean FORCE_DISABLE_BLUSH = false;
    public static final boolean FORCE_DISABLE_FEATURE_FX = false;
    public static final boolean FORCE_DISABLE_NARROW_NOSE = true;
    public static final boolean FORCE_DISABLE_RESHAPE = false;
    public static final boolean FORCE_DISABLE_THIN_FACE = false;
    public static final boolean FORCE_DISABLE_TNR = true;
    public static final boolean FORCE_DISABLE_UNDER_EYE = false;
    public static final boolean FORCE_MESH_VIZ_OFF = true;
    public static final boolean FORCE_MIRROR_OFF = false;
    public static final float FOV_RESIDUAL_Y = 0f;
    public static final float FRONT_DEFAULT_ZOOM = 0f;
    public static final float FRONT_DIGITAL_WIDE_SCALE = 1.00f;
    public static final float HALF_RES_CHROMA_BOOST = 1.12f;
    public static final String HAND_LANDMARKER_ASSET = "nn/hand_landmarker.task";
    public static final boolean HD_CLARITY_BEFORE_BEAUTY = true;
    public static final boolean LOW_FREQ_HALF_RES = false;
    public static final float MAKEUP_ANCHOR_EMA = 0.16f;
    public static final boolean MAKEUP_HAND_OCC = true;
    public static final boolean MAKEUP_MESH_MATERIAL = true;
    public static final int MAKEUP_SAMEFRAME_MAX_LAG = 4;
    public static final int MESH_EMPTY_HOLD_FRAMES = 48;
    public static final float MESH_LOST_FADE_CAP = 0.92f;
    public static final float MESH_LOST_SMOOTH_REL = 0.90f;
    public static final boolean MESH_VIZ_DEFAULT = false;
    public static final boolean MOTION_KILL_BEAUTY = false;
    public static final float MOTION_STALE_JUMP_MIN = 0.018f;
    /**
     * The stabilized mouth factor is lower than the plain one, 0.12 against 0.22.
     */
    public static final float MOUTH_OPEN_EMA = 0.22f;
    public static final float MOUTH_OPEN_EMA_STAB = 0.12f;
    public static final boolean MP_P5_RESHAPE = true;
    public static final int NEAR_FACE_HOLD_FRAMES = 96;
    public static final float NOSE_ANCHOR_EMA = 0.09f;
    public static final boolean POSE_FROM_KABSCH = true;
    /**
     * The two preprocessing sharpen multipliers differ by exactly 1.0: 3.35 for clear and 2.35 for
     * soft.
     */
    public static final float PREPROCESS_SHARP_MUL_CLEAR = 3.35f;
    public static final float PREPROCESS_SHARP_MUL_SOFT = 2.35f;
    /**
     * Every PRODUCT floor is 0 even though ENFORCE_PRODUCT_BEAUTY_FLOOR is true; a floor of 0
     * applied through Math.max leaves any non-negative value unchanged.
     */
    public static final float PRODUCT_CHROMA_FLOOR = 0f;
    public static final float PRODUCT_JAW_CONTOUR_FLOOR = 0f;
    public static final float PRODUCT_SMART_LIGHT_FLOOR = 0f;
    public static final float PRODUCT_SMOOTH_FLOOR = 0f;
    public static final float PRODUCT_TNR_FLOOR = 0f;
    public static final float PRODUCT_WHITE_FLOOR = 0f;
    public static final int RESHAPE_SESSION_WARM_FRAMES = 12;
    public static final float RESHAPE_SOFT_GAIN = 0.62f;
    public static final boolean SCALE_Y_BIAS_WITH_FACE = false;
    /**
     * The bright and dark scene scales mirror each other. BG, FINE and SHARP are above 1 for
     * bright and below 1 for dark, while BODY, COARSE, MID and TNR go the other way.
     */
    public static final float SCENE_BRIGHT_BG = 1.08f;
    public static final float SCENE_BRIGHT_BODY = 0.95f;
    public static final float SCENE_BRIGHT_COARSE = 0.90f;
    public static final float SCENE_BRIGHT_FINE = 1.06f;
    public static final float SCENE_BRIGHT_MID = 0.96f;
    public static final float SCENE_BRIGHT_SHARP = 1.10f;
    public static final float SCENE_BRIGHT_TNR = 0.88f;
    public static final float SCENE_DARK_BG = 0.92f;
    public static final float SCENE_DARK_BODY = 1.05f;
    public static final float SCENE_DARK_COARSE = 1.04f;
    public static final float SCENE_DARK_FINE = 0.88f;
    public static final float SCENE_DARK_MID = 1.06f;
    public static final float SCENE_DARK_SHARP = 0.90f;
    public static final float SCENE_DARK_TNR = 1.18f;
    /**
     * The far scales lower FINE and MID and raise BG, SHARP and TNR.
     */
    public static final float SCENE_FAR_BG = 1.05f;
    public static final float SCENE_FAR_FINE = 0.95f;
    public static final float SCENE_FAR_MID = 0.92f;
    public static final float SCENE_FAR_SHARP = 1.14f;
    public static final float SCENE_FAR_TNR = 1.06f;
    public static final float SCENE_HF_KEEP_FLOOR = 0.65f;
    /**
     * The near scales raise every value except SHARP, which drops to 0.96.
     */
    public static final float SCENE_NEAR_BODY = 1.10f;
    public static final float SCENE_NEAR_COARSE = 1.04f;
    public static final float SCENE_NEAR_FINE = 1.05f;
    public static final float SCENE_NEAR_MID = 1.08f;
    public static final float SCENE_NEAR_SHARP = 0.96f;
    public static final float SKIN_GATE_LOST_EMA = 0.97f;
    public static final float SMOOTH_EASE_GAMMA = 1.00f;
    public static final boolean SUTUI_RESHAPE_MESH = false;
    public static final float SV10_MASK_EMA_K = 0.35f;
    public static final boolean TEETH_OPEN_FAN = true;
    public static final int TEETH_SAMEFRAME_EDGE_CAP = 480;
    public static final float WHITEN_MOTION_HARD_THR = 0.018f;
    public static final float Y_BIAS_BASE = 0.07f;
    /**
     * Y-bias calibration accepts face heights from 0.12 to 0.58, with a pitch limit of 0.75 below
     * the yaw limit of 0.85 and a target center of 0.55.
     */
    public static final float Y_BIAS_CALIB_FACE_HH_MAX = 0.58f;
    public static final float Y_BIAS_CALIB_FACE_HH_MIN = 0.12f;
    /**
     * Locking takes 3 frames while relocking takes 18, six times as many; the relock drift of
     * 0.055 is a tenth of the 0.55 target.
     */
    public static final int Y_BIAS_CALIB_LOCK_FRAMES = 3;
    public static final float Y_BIAS_CALIB_PITCH_MAX = 0.75f;
    public static final float Y_BIAS_CALIB_TARGET_CY = 0.55f;
    public static final float Y_BIAS_CALIB_YAW_MAX = 0.85f;
    public static final float Y_BIAS_FACE_EMA = 0.78f;
    public static final float Y_BIAS_FACE_K = 0.72f;
    public static final float Y_BIAS_RELOCK_DRIFT = 0.055f;
    public static final int Y_BIAS_RELOCK_FRAMES = 18;
    public static final boolean Y_BIAS_RELOCK_ON_DRIFT = true;
    /**
     * Y_BIAS_SESSION_CALIB and SCALE_Y_BIAS_WITH_FACE are both false, while Y_BIAS_RELOCK_ON_DRIFT
     * and FREEZE_Y_BIAS are true.
     */
    public static final boolean Y_BIAS_SESSION_CALIB = false;
}
