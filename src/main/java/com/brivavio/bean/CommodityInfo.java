/*
 * Bean pairing an array of barcode strings with a weight string.
 */
package com.brivavio.bean;

public class CommodityInfo
{
    private String[] barcodeArr;
    private String weight;

    public String[] getBarcodeArr()
    {
        return barcodeArr;
    }

    /**
     * Keeps the caller's array itself, so later changes to it show through.
     */
    public void setBarcodeArr(String[] barcodeArr)
    {
        this.barcodeArr = barcodeArr;
    }

    public String getWeight()
    {
        return weight;
    }

    public void setWeight(String weight)
    {
        this.weight = weight;
    }
}
