package com.dalbelio.iad;

public final class R {
}
