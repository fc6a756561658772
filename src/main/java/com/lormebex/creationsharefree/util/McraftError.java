/*
 * Pairs an integer error code with a message and a resolution string resource id, and turns those
 * ids into text through a Context when asked.
 */
package com.lormebex.creationsharefree.util;

import android.content.Context;

public class McraftError {

    private final int errorCode;
    private final int errorMessageResId;
    private final int errorResolutionResId;

    public McraftError(int errCode, int errMessageResId, int errResolutionResId){
        errorCode = errCode;
        errorMessageResId = errMessageResId;
        errorResolutionResId = errResolutionResId;
    }

    public int getErrorCode(){
        return errorCode;
    }

    /**
     * Matching is by exact code only, so two instances with the same code count as the same error
     * here.
     */
    public boolean isErrorCode(int errCode){
        return errCode == errorCode;
    }

    public int getErrorMessageResId(){
        return errorMessageResId;
    }

    /**
     * An id of -1 returns an empty string without calling getString, so entries with no resources
     * still give usable text.
     */
    public String getErrorMessage(Context context){
        return getErrorMessageResId() == -1
                ? ""
                : context.getString(getErrorMessageResId());
    }

    public int getErrorResolutionResId(){
        return errorResolutionResId;
    }

    public String getErrorResolution(Context context){
        return getErrorResolutionResId() == -1
                ? ""
                : context.getString(getErrorResolutionResId());
    }
}
