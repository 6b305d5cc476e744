package com.ralnelia.adlibrary;

public final class R {
    private R() {}
}
