package com.privevia.documentpicker;

public final class R {
    private R() {}
}
