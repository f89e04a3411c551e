package com.dalrodor.nsprintservice;

/**
 * Plain string constants. NS_TECH contains a space and EC_LINE a hyphen, so keep the exact
 * spelling.
 */
public class PrinterBrand {

    /**
     * Star Printer = STAR MICRONICS
     */
    public final static String STAR_PRINTER="STAR_MICRONICS";

    /**
     * Qian Printer = QIAN
     */
    public final static String QIAN ="QIAN";

    /**
     * NS TECH Printer = NS TECH
     */
    public final static String NS_TECH ="NS TECH";

    /**
     * EC-LINE Printer = EC-LINE
     */
    public final static String EC_LINE ="EC-LINE";



    public final static String ELO_ANDROID_PAYPOINT = "ELO_TOUCH";

}
