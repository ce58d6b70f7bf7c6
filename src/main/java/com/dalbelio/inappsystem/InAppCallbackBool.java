package com.dalbelio.inappsystem;

/**
 * The splash callback type that IInApp.setSplashCallback takes.
 */
public interface InAppCallbackBool {
}
