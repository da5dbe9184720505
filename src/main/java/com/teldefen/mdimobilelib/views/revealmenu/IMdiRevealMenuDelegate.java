package com.teldefen.mdimobilelib.views.revealmenu;

public interface IMdiRevealMenuDelegate {
    void buttonEngaged(MdiRevealMenu menu, String linkUri, String title);

    void nativeShellMenuWillClose();

    void nativeShellMenuClosed();

    void nativeShellMenuOpened();
}
