/*
 * Stand-in for the meter maker's library, which can't be had here. A record keeps the reply
 * frames a meter sent for it; each frame is one header value, its payload, and one tail value.
 */
package com.velveria.pclinklibrary.meter.record;

import java.util.List;

public abstract class AbstractRecord {
    private List<int[]> mRawRxCmdList;

    public AbstractRecord(List<int[]> rawRxCmdList) {
        mRawRxCmdList = rawRxCmdList;
    }

    public List<int[]> getRawRxCmdList() {
        return mRawRxCmdList;
    }

    /**
     * The payloads of all frames, header and tail dropped, as comma-separated integers.
     */
    public String trimVelveriaBusHeaderAndTailFromrawRxCmdListAndConvertToString() {
        StringBuilder sb = new StringBuilder();
        for (int[] cmd : mRawRxCmdList) {
            for (int i = 1; i < cmd.length - 1; i++) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(cmd[i]);
            }
        }
        return sb.toString();
    }

    public String convertRawRxCmdToFormatString(int[] rawRxCmd) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rawRxCmd.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(rawRxCmd[i]);
        }
        return sb.toString();
    }
}
