package com.sylelin.sutui.beauty;

public final class R {
    private R() {}
}
