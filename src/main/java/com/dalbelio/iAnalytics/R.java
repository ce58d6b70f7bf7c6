package com.dalbelio.iAnalytics;

public final class R {
}
