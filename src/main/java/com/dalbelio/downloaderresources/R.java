package com.dalbelio.downloaderresources;

public final class R {
}
