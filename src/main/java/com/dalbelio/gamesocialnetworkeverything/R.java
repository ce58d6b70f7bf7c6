package com.dalbelio.gamesocialnetworkeverything;

public final class R {
}
