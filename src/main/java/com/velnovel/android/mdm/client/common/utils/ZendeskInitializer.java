/*
 * Initializes the Zendesk SDK's shared ZendeskConfig with the given context, a fixed string
 * argument and two strings produced by CommonUtils.xorWithKey from byte constants.
 */
package com.velnovel.android.mdm.client.common.utils;

import android.content.Context;

import com.velnovel.android.mdm.ByteArrayConstants;
import com.velnovel.android.mdm.common.util.CommonUtils;
import com.zendesk.sdk.network.impl.ZendeskConfig;

public final class ZendeskInitializer {

    public static void initZendesk(Context context){
        ZendeskConfig.INSTANCE.init(context,
                "",
                CommonUtils.xorWithKey("",ByteArrayConstants.emptyBytes7),
                CommonUtils.xorWithKey("",ByteArrayConstants.emptyBytes8));
    }
}
