package com.dalrodor.nsprintservice;

/**
 * Model identifiers as exact strings, hyphens included, like "SM-S220". Keep them unchanged.
 */
public class PrinterModel {

    /**
     * Qian Printer = "QIT8BT1701"
     */
    public final static String QIAN_QIT8BT1701 = "QIT8BT1701";

    /**
     * Printer model = "SM-S220"
     */
    public final static String SM_S220 = "SM-S220";

    /**
     * NS TECH Printer = "NST1058"
     */
    public final static String NS_TECH_CPE_1058 = "NST1058";

    /**
     * EC Printer = "EC-MP2"
     */
    public final static String EC_MP_2 = "EC-MP2";

}
