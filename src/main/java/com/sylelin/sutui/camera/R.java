package com.sylelin.sutui.camera;

public final class R {
    private R() {
    }
}
