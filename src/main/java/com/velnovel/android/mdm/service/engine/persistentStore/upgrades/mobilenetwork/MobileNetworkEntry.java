/*
 * Checks whether a stored mobile network's mcc and mnc match their three-digit zero-padded form.
 * When either does not, it keeps the padded pair so toString can produce the UPDATE that rewrites
 * them.
 */
package com.velnovel.android.mdm.service.engine.persistentStore.upgrades.mobilenetwork;

import com.velnovel.android.mdm.common.util.Logger;
import com.velnovel.android.mdm.common.util.StringFormatUtil;
import com.lorsatia.tbird.core.common.util.StringUtils;

public final class MobileNetworkEntry {
    private final int networkId;
    private final String mcc;
    private final String mnc;

    private MobileNetworkEntry(int networkId, String mcc, String mnc) {
        this.networkId = networkId;
        this.mcc = mcc;
        this.mnc = mnc;

    }

    // Returns an entry only when mcc or mnc differs from its three-digit zero-padded form.
    public static MobileNetworkEntry createIfValid(int networkId, String mcc, String mnc){
        MobileNetworkEntry result = null;
        try{
        // Non-numeric or null input throws here; the catch logs it and null is returned, as when
        // nothing needs changing. For mcc 310 and mnc 26, fixedMnc is 026, so an entry is made;
        // mnc 0026 also becomes 026.
        int intMcc = Integer.parseInt(mcc);
        int intMnc = Integer.parseInt(mnc);
        String fixedMcc = StringFormatUtil.format("%03d", intMcc);
        String fixedMnc = StringFormatUtil.format("%03d", intMnc);
        if(!StringUtils.equalsNullSafe(mcc, fixedMcc) || !StringUtils.equalsNullSafe(mnc, fixedMnc))
            result = new MobileNetworkEntry(networkId, fixedMcc, fixedMnc);
        }catch (Exception e){
            Logger.logWarning("MccMncTuple",
                    Logger.format(
                            "Failed to determine validity for MobileNetwork [%d,%s,%s]. Error [%s]",
                            networkId, mcc, mnc, e.getMessage()));
        }

        return result;
    }

    // Builds the SQL statement that writes the padded values back.
    @Override
    public final String toString() {
        // The values are quoted, and each comes from formatting a parsed int.
        return StringFormatUtil.format(
                "UPDATE mobile_network SET mcc='%s', mnc='%s' WHERE id=%d",
                this.mcc, this.mnc, this.networkId);
    }
}
