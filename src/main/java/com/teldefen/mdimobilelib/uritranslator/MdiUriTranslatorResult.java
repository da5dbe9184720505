package com.teldefen.mdimobilelib.uritranslator;

public class MdiUriTranslatorResult {
    public boolean shouldOpenExternally;
    public boolean launchingNoPopUpExternalApp;
    public String translatedUri;
}
