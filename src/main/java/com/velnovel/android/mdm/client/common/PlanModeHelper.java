/*
 * Maps each PlanModeTypeEnum value to its UI resources: an icon string id, a title string id, the
 * resolved title text and a legend slot. Each lookup switches over Mobile, Wifi and Roaming.
 * getTitle builds on getTitleRes and turns its zero fallback into null.
 */
package com.velnovel.android.mdm.client.common;

import android.content.Context;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;

public final class PlanModeHelper {
    
    public static int getIconRes(PlanModeTypeEnum mode) {
        switch(mode) {
            case Mobile:
                return R.string.ic_mobile;
            case Wifi:
                return R.string.ic_wifi;
            case Roaming:
                return R.string.ic_roaming;
        }
        // Zero is reached only for an enum value outside the three cases; getTitle reads any
        // non-positive id as no title.
        return 0;
    }
    
    public static int getTitleRes(PlanModeTypeEnum mode) {
        switch(mode) {
            case Mobile:
                return R.string.Title_Mobile_Camel;
            case Wifi:
                return R.string.Title_WiFi_Camel;
            case Roaming:
                return R.string.Title_Roaming_Camel;
        }
        return 0;
    }
    
    public static String getTitle(Context context, PlanModeTypeEnum mode) {
        int modeTextId = getTitleRes(mode);
        if(modeTextId > 0) {
            return context.getResources().getString(modeTextId);
        }
        return null;
    }
    
    /**
     * Mobile takes slot 0 when a shared series is shown and slot 1 otherwise, so
     * hasSharedSeries=false gives 1. Wifi and Roaming keep fixed slots 2 and 3, and -1 marks a
     * mode with no slot.
     */
    public static int getLegendIndex(PlanModeTypeEnum mode, boolean hasSharedSeries) {
        switch(mode) {
            case Mobile:
                return hasSharedSeries ? 0 : 1;
            case Wifi:
                return 2;
            case Roaming:
                return 3;
        }
        return -1;
    }
}
