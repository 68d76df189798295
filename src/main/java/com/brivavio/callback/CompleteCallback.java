/*
 * Listener that HSIScanner hands to HSIManager to receive CommodityInfo results.
 */
package com.brivavio.callback;

import com.brivavio.bean.CommodityInfo;

public interface CompleteCallback
{
    public void onComplete(CommodityInfo commodityInfo);
}
