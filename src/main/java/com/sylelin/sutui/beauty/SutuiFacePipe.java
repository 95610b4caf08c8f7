package com.sylelin.sutui.beauty;

import androidx.camera.core.ImageAnalysis;

/**
 * 人脸分析管线：作为 CameraX ImageAnalysis.Analyzer 接收相机帧，把关键点写入共享的 {@link SutuiFaceLandmarks}。
 */
public interface SutuiFacePipe extends ImageAnalysis.Analyzer {

    /** 前置摄像头（镜像）标志。 */
    void setFrontCamera(boolean front);

    /** 引擎标识，写入调试信息。 */
    String engineTag();

    /** 每 N 帧分析一次。 */
    void setAnalyzeEveryN(int n);

    /** 释放检测器并清空人脸数据。 */
    void close();
}
