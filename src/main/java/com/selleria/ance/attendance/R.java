package com.selleria.ance.attendance;

public final class R {
    private R() { }
}
