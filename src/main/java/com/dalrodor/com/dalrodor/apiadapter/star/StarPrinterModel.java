/*
 * Holds model name strings used to identify Star printers.
 */
package com.dalrodor.com.dalrodor.apiadapter.star;

public class StarPrinterModel {
    public static final String MC_PRINT3 = "mC-Print3";
    public static final String ELO_PRINTER = "Star TSP143IIIU";
}
