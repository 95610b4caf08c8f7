/*
 * Holds the live settings of a beauty effect as public volatile fields: mostly integer sliders on
 * a 0-100 scale, plus string keys and on/off flags. Callers write fields directly or go through
 * the setters, which clamp their input and treat a negative number (or -999 for thinFace) as
 * "leave this field unchanged". The ...F getters turn the stored integers into float strengths:
 * the eased ones divide by 100, clamp to 0-1, raise the result to a gamma from SutuiBeautyBuild
 * and scale it, while many others return a constant whatever the field holds. The two
 * apply...Profile methods overwrite almost every field at once, and isAllOff reports whether the
 * listed effects are all at zero.
 */
package com.sylelin.sutui.beauty;

/**
 * Each field is volatile, so a single write is seen by other threads at once, but a setter's group
 * of writes is not atomic and a reader can observe some fields already updated and others not yet.
 */
public final class SutuiBeautyParams {
    /**
     * Derived rather than a separate control: setBeautyLevel stores it clamped to 0-100, while
     * setParamsExt recomputes it as max(smooth, white), which can reach 200 because white allows
     * 200.
     */
    public volatile int beautyLevel = 32;
    public volatile int smooth       = 32;
    /**
     * smoothFullF returns 0 for any value here; isAllOff still requires it to be 0 or less.
     */
    public volatile int smoothFull = 0;
    /**
     * setParamsExt accepts up to 200 here, but whiteF caps its input at 100, so 100 and 200 give
     * the same strength.
     */
    public volatile int white        = 16;
    /**
     * Every setter in this class writes 0 here and ruddyF returns 0, so only a direct field write
     * changes it.
     */
    public volatile int ruddy        = 0;
    /**
     * With these defaults (smooth 32, white 16, sharpen 96, contrast 8, narrowNose 65), isAllOff
     * is false for a new instance.
     */
    public volatile int sharpen      = 96;
    /** 透亮 0-100 */
    public volatile int clear = 0;
    /** 纹理强度 0-100 */
    public volatile int textureStrength = 0;
    /** 皮肤颗粒 0-100 */
    public volatile int skinGrain = 0;
    /** 去黄 0-100 */
    public volatile int deYellow = 0;
    public volatile int skinClean    = 0;
    public volatile int pinkGlow = 0;
    public volatile int skinElegant = 0;
    public volatile int faceColor = 0;
    public volatile int faceFill = 0;
    /** 磨皮核 0-100 */
    public volatile int maskSmoothK = 35;
    public volatile int contrast     = 8;
    public volatile int saturation   = 0;
    public volatile int vignette     = 0;
    /** 瘦脸 -100~100 */
    public volatile int thinFace     = 0;
    /** 小脸 0-100 */
    public volatile int smallFace    = 0;
    public volatile int bigEye       = 0;
    public volatile int eyeBright    = 0;
    /**
     * Starts at 65, yet narrowNoseF returns 0; setBeautyLevel and both profiles reset it to 0.
     */
    public volatile int narrowNose   = 65;
    public volatile int chin         = 0;
    public volatile int lipstick     = 0;
    public volatile int blush        = 0;
    /** 唇色色号 key */
    public volatile String lipstickKey = "none";
    /** 腮红色号 key */
    public volatile String blushKey = "none";
    /** 唇妆质地 */
    public volatile String lipFinish = "finish_gloss";
    /** 腮红样式 */
    public volatile String blushStyle = "style_daily";
    /** 面部关键点稳定开关 */
    public volatile boolean faceStabilize = true;
    public volatile int whitenTeeth  = 0;
    public volatile int underEye     = 0;
    public volatile int smilesFolds  = 0;
    public volatile int noseRed      = 0;
    public volatile int highlight    = 0;
    public volatile int contour      = 0;
    public volatile int oilControl   = 0;
    public volatile int waterGlow    = 0;
    public volatile int bgSoft       = 0;
    /** 滤镜 key */
    public volatile String filterKey = "none";
    /** 滤镜强度 0-100 */
    public volatile int filterStrength = 0;
    /** 人脸区域限制开关 */
    public volatile boolean faceRestrict     = true;
    /** 网格可视化 */
    public volatile boolean meshViz          = false;
    /** 肌肤遮罩开关 */
    public volatile boolean maskEnable       = true;
    /** 脸型精修总开关 */
    public volatile boolean reshapeEnable    = true;
    /** 全局色调 0-100 */
    public volatile int toneGlobal           = 0;
    /** 人脸色调 0-100 */
    public volatile int toneFace             = 0;
    /** 视频降噪 3D 强度 0-100 */
    public volatile int tnrAmount            = 0;
    /** 色度平滑 0-100 */
    public volatile int chromaSmooth         = 0;
    /** 智能光效 0-100 */
    public volatile int smartLight           = 0;
    /** 肌肤遮罩羽化 0-100 */
    public volatile int maskFeather          = 0;
    /** 频率细节 0-100 */
    public volatile int freqFine             = 0;
    /** 频率中节 0-100 */
    public volatile int freqMid              = 0;
    /** 频率粗节 0-100 */
    public volatile int freqCoarse           = 0;
    /** 身体磨皮 0-100 */
    public volatile int bodySoft             = 0;
    /** 眉毛淡化 0-100 */
    public volatile int browFade             = 0;
    /** 胡须淡化 0-100 */
    public volatile int beardFade            = 0;
    /** 头发加深 0-100 */
    public volatile int hairDeepen           = 0;
    /** 眉毛修饰 0-100 */
    public volatile int browEnhance          = 0;
    /** 卧蚕 0-100 */
    public volatile int aegyoSal             = 0;
    /** 眼皮 0-100 */
    public volatile int eyelid               = 0;
    /** 鼻影 0-100 */
    public volatile int noseShadow           = 0;
    /** 脸颊平滑 0-100 */
    public volatile int cheekSmooth          = 0;
    /** 额头平滑 0-100 */
    public volatile int foreSmooth           = 0;
    /** 下颌轮廓 0-100 */
    public volatile int jawContour           = 0;
    /** 脸颊美白 0-100 */
    public volatile int cheekWhite           = 0;
    /** 唇部光泽 0-100 */
    public volatile int lipGloss             = 0;
    /** 肤色包 key */
    public volatile String skinToneKey       = "none";
    /** 肤色包强度 0-100 */
    public volatile int skinToneStrength     = 0;
    /**
     * Final, so this same object stays with the params instance for its whole life; no method here
     * replaces or resets it.
     */
    public final SutuiFaceLandmarks face     = new SutuiFaceLandmarks();

    /**
     * One-knob preset: level is clamped to 0-100 and copied to smooth, and the tone sliders follow
     * by fixed ratios with floors and caps. For level 80: white min(70, 49) = 49, sharpen 44,
     * contrast 25, saturation min(12, 9) = 9. Level 10 hits the floors instead: sharpen 40,
     * contrast 22. Face-shape and makeup sliders go to 0, but beardFade is set to 36, and fields
     * not named here (clear, skinClean, underEye and others) keep their values.
     */
    public void setBeautyLevel(int level) {
        beautyLevel = clamp(level);
        smooth      = beautyLevel;
        // Because level is at most 100, the 0.62 ratio gives at most 62, so the 70 cap is never
        // reached.
        white       = Math.min(70, (int) (beautyLevel * 0.62f));
        ruddy       = 0;
        sharpen     = Math.min(62, Math.max(40, (int) (beautyLevel * 0.55f)));
        contrast    = Math.min(36, Math.max(22, (int) (beautyLevel * 0.32f)));
        saturation  = Math.min(12, (int) (beautyLevel * 0.12f));
        thinFace    = 0;
        smallFace   = 0;
        bigEye      = 0;
        eyeBright   = 0;
        narrowNose  = 0;
        lipstick    = 0;
        blush       = 0;
        whitenTeeth = 0;
        highlight   = 0;
        contour     = 0;
        browEnhance = 0;
        browFade    = 0;
        beardFade   = 36;
        hairDeepen  = 0;
        aegyoSal    = 0;
        eyelid      = 0;
        noseShadow  = 0;
        jawContour  = 0;
        cheekWhite  = 0;
        lipGloss    = 0;
    }

    public void setFilterKey(String key) {
        // Null or blank input becomes "none"; any other key is stored trimmed, with its letter
        // case kept.
        this.filterKey = (key == null || key.trim().isEmpty()) ? "none" : key.trim();
    }

    public void setFilterStrength(int strength) {
        // Negative input leaves the strength unchanged; 150 is stored as 100.
        if (strength >= 0) this.filterStrength = clamp(strength);
    }

    public float filterStrengthF() {
        // A "none" key, in any letter case, turns the filter off whatever the strength.
        if (filterKey == null || "none".equalsIgnoreCase(filterKey.trim())) return 0f;
        return sliderEase01(filterStrength);
    }

    public void setParams(int smooth, int white, int ruddy, int sharpen) {
        // -1 in any slot leaves that field as it is; thin-face is left alone by its own mark, -999.
        setParams(smooth, white, ruddy, sharpen, -999, -1, -1, -1);
    }

    /**
     * Forwards to the 16-argument setParamsExt with -1 for the eight sliders this method does not
     * take; setParamsExt still writes 0 to ruddy, vignette, chin, bgSoft, highlight and contour.
     */
    public void setParams(int smooth, int white, int ruddy, int sharpen, int thinFace, int bigEye, int lipstick, int blush) {
        setParamsExt(smooth, white, ruddy, sharpen, -1, -1, -1, thinFace, bigEye, -1, -1, -1, lipstick, blush, -1, -1);
    }

    /**
     * Core bulk setter: a negative argument skips its field (for thinFace, only values at or below
     * -999 skip), and other values are clamped, white to 0-200, thinFace to -100..100 and the rest
     * to 0-100. ruddy, vignette, chin, bgSoft, highlight and contour are written as 0 whatever is
     * passed. Example: smooth 30 and white 150 give white 150 and beautyLevel 150; thinFace -500
     * is stored as -100.
     */
    public void setParamsExt(int smooth, int white, int ruddy, int sharpen,
                             int contrast, int saturation, int vignette,
                             int thinFace, int bigEye, int eyeBright, int narrowNose, int chin, int lipstick, int blush,
                             int whitenTeeth, int bgSoft, int highlight, int contour) {
        if (smooth >= 0)      this.smooth      = clamp(smooth);
        if (white >= 0)       this.white       = clamp200(white);
        // 红润不生效，固定为 0
        this.ruddy = 0;
        if (sharpen >= 0)     this.sharpen     = clamp(sharpen);

        if (contrast >= 0)    this.contrast    = clamp(contrast);
        if (saturation >= 0)  this.saturation  = clamp(saturation);
        this.vignette = 0;
        if (thinFace > -999)  this.thinFace    = clampSigned(thinFace);
        if (bigEye >= 0)      this.bigEye      = clamp(bigEye);
        if (eyeBright >= 0)   this.eyeBright   = clamp(eyeBright);
        if (narrowNose >= 0)  this.narrowNose  = clamp(narrowNose);
        this.chin = 0;
        if (lipstick >= 0)    this.lipstick    = clamp(lipstick);
        if (blush >= 0)       this.blush       = clamp(blush);
        if (whitenTeeth >= 0) this.whitenTeeth = clamp(whitenTeeth);

        this.bgSoft = 0;
        this.highlight = 0;
        this.contour = 0;

        // Runs last so it sees the values just clamped; when both smooth and white were skipped,
        // it is recomputed from the stored ones.
        this.beautyLevel = Math.max(this.smooth, this.white);
    }

    /**
     * Same as the 18-argument form with highlight and contour passed as -1; those two end up 0
     * either way.
     */
    public void setParamsExt(int smooth, int white, int ruddy, int sharpen,
                             int contrast, int saturation, int vignette,
                             int thinFace, int bigEye, int eyeBright, int narrowNose, int chin, int lipstick, int blush,
                             int whitenTeeth, int bgSoft) {
        setParamsExt(smooth, white, ruddy, sharpen, contrast, saturation, vignette,
                thinFace, bigEye, eyeBright, narrowNose, chin, lipstick, blush, whitenTeeth, bgSoft, -1, -1);
    }

    /** 映射到 0-1 范围，1.5 次幂曲线 */
    private static float sliderEase01(int value) {
        // 0 and negatives map to 0 and 100 or more map to 1 before the power, so 50 becomes 0.5
        // raised to SLIDER_EASE_GAMMA.
        float t = Math.max(0f, Math.min(1f, value / 100f));
        if (t <= 1e-6f) return 0f;
        return (float) Math.pow(t, SutuiBeautyBuild.SLIDER_EASE_GAMMA);
    }

    /**
     * Eases the magnitude the same way and then restores the sign, so -50 and 50 give results of
     * equal size and opposite sign; magnitudes past 100 are held at 1.
     */
    private static float sliderEaseSigned(int value) {
        float abs = Math.abs(value) / 100f;
        float eased = abs <= 1e-6f ? 0f : (float) Math.pow(Math.min(1f, abs), SutuiBeautyBuild.SLIDER_EASE_GAMMA);
        return value < 0 ? -eased : eased;
    }

    /**
     * Linear rather than eased (the power is 1.0), scaled by 2.2 and capped at 1.3: smooth 50
     * gives 1.1, and from 60 up the result stays at 1.3.
     */
    public float smoothF() {
        float t = Math.max(0f, Math.min(1f, smooth / 100f));
        if (t <= 1e-6f) return 0f;
        float eased = (float) Math.pow(t * 1.0f, 1.0);
        return Math.min(1.3f, eased * 2.2f);
    }

    public float smoothFullF() {
        return 0f;
    }

    public float whiteF() {
        float t = Math.max(0f, Math.min(1f, white / 100f));
        if (t <= 1e-6f) return 0f;
        return (float) Math.pow(t, SutuiBeautyBuild.WHITE_EASE_GAMMA);
    }

    /** 范围 0-1.35 */
    public float sharpenF() {
        return Math.min(1.35f, sliderEase01(sharpen) * 1.35f);
    }

    /** 范围 0-2.15 */
    public float clearF() {
        // At full slider 1.69 * 1.4 is about 2.37, so the 2.15 cap is what bounds the top end.
        return Math.min(2.15f, sliderEase01(clear) * 1.69f * 1.4f);
    }
    /** 纹理强度 0-1 */
    public float textureStrengthF() { return sliderEase01(textureStrength); }
    /** 皮肤颗粒 0-1 */
    public float skinGrainF() { return sliderEase01(skinGrain); }
    /** 去黄 0-1 */
    public float deYellowF() { return sliderEase01(deYellow); }
    public float skinCleanF() {
        float t = Math.max(0f, Math.min(1f, skinClean / 100f));
        if (t <= 1e-6f) return 0f;
        // A fast-rising curve, t^0.4 * 1.05 + 0.28t, capped at 1: skinClean 50 gives about 0.94,
        // and 72 (the product profile value) already reaches the cap.
        return Math.min(1f, (float) Math.pow(t, 0.4) * 1.05f + t * 0.28f);
    }
    public float pinkGlowF() { return sliderEase01(pinkGlow); }
    public float skinElegantF() { return sliderEase01(skinElegant); }
    public float faceColorF() { return sliderEase01(faceColor); }
    public float faceFillF() { return sliderEase01(faceFill); }

    public float contrastF() {
        return sliderEase01(contrast);
    }

    /** 范围 0-1.2 */
    public float saturationF() {
        return Math.min(1.2f, sliderEase01(saturation) * 1.2f);
    }

    /** 范围 -1~1 */
    public float thinFaceF() {
        // The gain from SutuiBeautyBuild scales the signed eased value, and the final clamp keeps
        // the result within -1..1 whatever that gain is.
        return Math.max(-1f, Math.min(1f, sliderEaseSigned(thinFace) * SutuiBeautyBuild.BEAUTY_THIN_FACE_GAIN));
    }

    /** 范围 0-1 */
    public float smallFaceF() {
        return Math.min(1f, sliderEase01(smallFace));
    }

    /** 范围 0-1 */
    public float bigEyeF() {
        return Math.min(1f, sliderEase01(bigEye));
    }

    /** 范围 0-1.35 */
    public float eyeBrightF() {
        float t = Math.max(0f, Math.min(1f, eyeBright / 100f));
        if (t <= 1e-6f) return 0f;
        // At full slider the base curve gives 1.22 + 0.12 = 1.34 before the gain, and the result
        // is never above 1.35.
        return Math.min(1.35f, ((float) Math.pow(t, 0.52) * 1.22f + t * 0.12f) * SutuiBeautyBuild.BEAUTY_EYE_BRIGHT_GAIN);
    }

    /** 范围 0-1 */
    public float lipstickF() { return Math.min(1f, sliderEase01(lipstick)); }
    /** 范围 0-1 */
    public float blushF() { return Math.min(1f, sliderEase01(blush)); }

    /** 同时切换关键点平滑器的稳定开关 */
    public void setFaceStabilize(boolean on) {
        this.faceStabilize = on;
        // Also passes the flag to SutuiLandmarkSmoother's static setter; writing the field
        // directly skips that call.
        SutuiLandmarkSmoother.setStabilizeEnabled(on);
    }
    public boolean isFaceStabilize() { return faceStabilize; }

    public float narrowNoseF() { return 0f; }
    /**
     * Linear, not eased: whitenTeeth/100 clamped to 0-1, times the teeth gain, capped at 1.35.
     */
    public float whitenTeethF() { return Math.min(1.35f, Math.max(0f, Math.min(1f, whitenTeeth / 100f)) * SutuiBeautyBuild.BEAUTY_TEETH_GAIN); }
    public float chinF() { return 0f; }
    public float underEyeF() {
        float t = Math.max(0f, Math.min(1f, underEye / 100f));
        if (t <= 1e-6f) return 0f;
        // Same shape as skinCleanF with larger weights, capped at 1.25: underEye 50 gives about
        // 1.08, while a full slider (1.48 before the cap) returns 1.25.
        return Math.min(1.25f, (float) Math.pow(t, 0.4) * 1.32f + t * 0.16f);
    }
    public float smilesFoldsF() { return 0f; }
    public float noseRedF() { return 0f; }
    public float highlightF() { return 0f; }
    public float contourF() { return 0f; }
    public float oilControlF() { return 0f; }
    public float waterGlowF() { return sliderEase01(waterGlow); }
    public float bgSoftF() { return 0f; }

    public float ruddyF() { return 0f; }
    public float aegyoSalF() { return 0f; }

    /** 全局色调 0-1 */
    public float toneGlobalF() { return sliderEase01(toneGlobal); }
    /** 人脸色调 0-1 */
    public float toneFaceF() { return sliderEase01(toneFace); }
    /** 视频降噪 3D 0-1 */
    public float tnrAmountF() { return Math.min(1f, sliderEase01(tnrAmount)); }
    /** 粗颗粒 0-1 */
    public float freqCoarseF() {
        float t = Math.max(0f, Math.min(1f, freqCoarse / 100f));
        // Linear with no easing: freqCoarse 40 gives 0.4.
        return t;
    }
    public float freqMidF() { return 0f; }
    public float chromaSmoothF() { return sliderEase01(chromaSmooth); }
    /** 智能光效 0-1 */
    public float smartLightF() { return sliderEase01(smartLight); }
    public float freqFineF() { return 0f; }
    public float maskFeatherF() { return 0f; }
    /** 固定返回 0.35 */
    public float maskSmoothKF() {
        return 0.35f;
    }
    /**
     * This run of getters returns 0 whatever its field holds, so writing those fields does not
     * change what these methods report.
     */
    public float cheekSmoothF() { return 0f; }
    public float foreSmoothF() { return 0f; }
    public float bodySoftF() { return 0f; }
    public float browFadeF() { return 0f; }
    public float beardFadeF() { return 0f; }
    public float hairDeepenF() { return 0f; }
    public float browEnhanceF() { return 0f; }
    public float eyelidF() { return 0f; }
    public float noseShadowF() { return 0f; }
    public float jawContourF() { return 0f; }
    public float cheekWhiteF() { return 0f; }
    public float lipGlossF() { return 0f; }
    public float vignetteF() { return 0f; }

    /**
     * A null or blank key keeps the current key and a negative strength keeps the current
     * strength, so either part can be changed alone. If the key ends up as "none" in any case, it
     * is stored in lowercase and the strength is forced to 0: ("NONE", 80) stores "none" with 0.
     */
    public void setSkinTone(String key, int strength) {
        if (key != null && key.trim().length() > 0) skinToneKey = key.trim();
        if (strength >= 0) skinToneStrength = clamp(strength);
        // "none" 视为关闭
        if (skinToneKey == null || "none".equalsIgnoreCase(skinToneKey)) {
            skinToneKey = "none";
            skinToneStrength = 0;
        }
    }
    public float skinToneStrengthF() {
        if (skinToneKey == null || "none".equalsIgnoreCase(skinToneKey.trim())) return 0f;
        return sliderEase01(skinToneStrength);
    }

    /** 所有效果均关闭时返回 true */
    public boolean isAllOff() {
        // True only when every listed slider is 0 or below, the filter is inactive (key "none" or
        // strength 0) and the skin-tone key is "none". Fields not listed, such as textureStrength,
        // skinGrain, smallFace, ruddy and vignette, do not affect the result; right after
        // applyCaptureOnlyProfile it returns true.
        return smooth <= 0 && smoothFull <= 0 && white <= 0
            && clear <= 0 && deYellow <= 0 && skinClean <= 0 && pinkGlow <= 0 && skinElegant <= 0 && faceColor <= 0 && faceFill <= 0 && waterGlow <= 0 && underEye <= 0
            && sharpen <= 0 && contrast <= 0 && saturation <= 0
            && Math.abs(thinFace) <= 0 && bigEye <= 0 && narrowNose <= 0
            && whitenTeeth <= 0 && lipstick <= 0 && blush <= 0
            && eyeBright <= 0 && chromaSmooth <= 0 && smartLight <= 0
            && tnrAmount <= 0 && toneGlobal <= 0 && toneFace <= 0
            && freqCoarse <= 0 && maskFeather <= 0
            && skinToneStrength <= 0
            && (filterKey == null || "none".equalsIgnoreCase(filterKey.trim()) || filterStrength <= 0)
            && (skinToneKey == null || "none".equalsIgnoreCase(skinToneKey.trim()));
    }

    /**
     * Overwrites nearly every slider with fixed values: smooth 40, white 36, sharpen 40, clear 22,
     * skinClean 72, contrast 24, saturation 8, smartLight 28, maskSmoothK 35, and the rest 0.
     * beautyLevel is set straight to 48 rather than derived. faceRestrict, meshViz, faceStabilize
     * and the lipstick and blush keys, finish and style keep their values.
     */
    public void applyOpenCameraProductProfile() {
        smooth = 40;
        smoothFull = 0;
        white = 36;
        sharpen = 40;
        clear = 22;
        textureStrength = 0;
        skinGrain = 0;
        deYellow = 0;
        skinClean = 72;
        pinkGlow = 0;
        skinElegant = 0;
        faceColor = 0;
        faceFill = 0;
        maskSmoothK = 35;
        contrast = 24;
        saturation = 8;
        tnrAmount = 0;
        chromaSmooth = 0;
        smartLight = 28;
        toneGlobal = 0;
        toneFace = 0;
        maskFeather = 0;
        freqFine = 0;
        freqMid = 0;
        freqCoarse = 0;
        underEye = 0;
        smilesFolds = 0;
        noseRed = 0;
        hairDeepen = 0;
        browEnhance = 0;
        browFade = 0;
        beardFade = 0;
        cheekSmooth = 0;
        foreSmooth = 0;
        bodySoft = 0;
        ruddy = 0;
        lipstick = 0;
        blush = 0;
        whitenTeeth = 0;
        oilControl = 0;
        waterGlow = 0;
        highlight = 0;
        contour = 0;
        jawContour = 0;
        thinFace = 0;
        smallFace = 0;
        bigEye = 0;
        narrowNose = 0;
        chin = 0;
        eyeBright = 0;
        aegyoSal = 0;
        eyelid = 0;
        noseShadow = 0;
        cheekWhite = 0;
        lipGloss = 0;
        vignette = 0;
        reshapeEnable = true;
        maskEnable = true;
        beautyLevel = 48;
        filterKey = "none";
        filterStrength = 0;
        skinToneKey = "none";
        skinToneStrength = 0;
        bgSoft = 0;
        whitenTeeth = 0;
        thinFace = 0;
        smallFace = 0;
        textureStrength = 0;
        skinGrain = 0;
        deYellow = 0;
        reshapeEnable = true;
        if (skinToneKey == null || "none".equalsIgnoreCase(skinToneKey.trim())) {
            skinToneKey = "none";
            skinToneStrength = 0;
        }
    }

    /**
     * Zeros every slider, disables reshaping and the skin mask, clears the filter and skin tone
     * and turns meshViz off, so isAllOff becomes true; maskSmoothK is set to 35, not 0.
     * faceRestrict, faceStabilize and the makeup keys keep their values.
     */
    public void applyCaptureOnlyProfile() {
        smooth = 0;
        smoothFull = 0;
        white = 0;
        sharpen = 0;
        clear = 0;
        textureStrength = 0;
        skinGrain = 0;
        deYellow = 0;
        skinClean = 0;
        pinkGlow = 0;
        skinElegant = 0;
        faceColor = 0;
        faceFill = 0;
        maskSmoothK = 35;
        contrast = 0;
        saturation = 0;
        tnrAmount = 0;
        chromaSmooth = 0;
        smartLight = 0;
        toneGlobal = 0;
        toneFace = 0;
        maskFeather = 0;
        freqFine = 0;
        freqMid = 0;
        freqCoarse = 0;
        underEye = 0;
        smilesFolds = 0;
        noseRed = 0;
        hairDeepen = 0;
        browEnhance = 0;
        browFade = 0;
        beardFade = 0;
        cheekSmooth = 0;
        foreSmooth = 0;
        bodySoft = 0;
        ruddy = 0;
        lipstick = 0;
        blush = 0;
        whitenTeeth = 0;
        oilControl = 0;
        waterGlow = 0;
        highlight = 0;
        contour = 0;
        jawContour = 0;
        thinFace = 0;
        smallFace = 0;
        bigEye = 0;
        narrowNose = 0;
        chin = 0;
        eyeBright = 0;
        aegyoSal = 0;
        eyelid = 0;
        noseShadow = 0;
        cheekWhite = 0;
        lipGloss = 0;
        vignette = 0;
        reshapeEnable = false;
        maskEnable = false;
        beautyLevel = 0;
        filterKey = "none";
        filterStrength = 0;
        skinToneKey = "none";
        skinToneStrength = 0;
        bgSoft = 0;
        meshViz = false;
    }

    /**
     * Range helpers for the setters: white uses 0-200, thinFace uses -100..100, and the other
     * sliders use 0-100.
     */
    private static int clamp(int v)     { return Math.max(0, Math.min(100, v)); }
    private static int clamp200(int v)  { return Math.max(0, Math.min(200, v)); }
    private static int clampSigned(int v) { return Math.max(-100, Math.min(100, v)); }
}
