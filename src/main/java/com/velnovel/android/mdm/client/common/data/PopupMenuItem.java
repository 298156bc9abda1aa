package com.velnovel.android.mdm.client.common.data;

/**
 * One entry of the add-plan menu: its setup type (1 regular, 2 roaming, 3 shared), title and icon glyph.
 */
public final class PopupMenuItem {

    private final int type;
    private final String title;
    private final int iconRes;

    /**
     * Type is the setup code the menu hands back on selection; the title and icon are display
     * only.
     */
    public PopupMenuItem(int type, String title, int iconRes) {
        this.type = type;
        this.title = title;
        this.iconRes = iconRes;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public int getIconRes() {
        return iconRes;
    }
}
