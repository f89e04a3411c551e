/*
 * Maps the integer "function" codes carried in request bundles to the command set shared by the
 * Star, Elo and EcLine controllers.
 */
package com.dalrodor.com.dalrodor.apiadapter.star;

public class StarFunction {

    /**
     * getFunction switches on explicit codes, so each new value needs its own case there before a
     * code can reach it.
     */
    public enum StarFunctionEnum {
        INIT_PRINTER,
        DISCONNECT_PRINTER,
        SEND_TO_PRINT,
        OPEN_CASH_DRAWER,
        INIT_BARCODE_READER,
        TURN_ON_BARCODE_READER,
        TURN_OFF_BARCODE_READER,
        TURN_ON_CFD,
        TURN_OFF_CFD,
        SEND_TEXT_CFD,
        CLEAR_CFD
    }

    /**
     * Codes 1 to 11 follow the declaration order, so code n gives the value at ordinal n-1; for
     * example, 3 gives SEND_TO_PRINT. Code 0, negative codes and anything above 11 return null,
     * and the three controllers here drop the request on null.
     */
    public static StarFunctionEnum getFunction(int num) {

        StarFunctionEnum function = null;

        switch (num) {
            case 1:
                function = StarFunctionEnum.INIT_PRINTER;
                break;
            case 2:
                function = StarFunctionEnum.DISCONNECT_PRINTER;
                break;
            case 3:
                function = StarFunctionEnum.SEND_TO_PRINT;
                break;
            case 4:
                function = StarFunctionEnum.OPEN_CASH_DRAWER;
                break;
            case 5:
                function = StarFunctionEnum.INIT_BARCODE_READER;
                break;
            case 6:
                function = StarFunctionEnum.TURN_ON_BARCODE_READER;
                break;
            case 7:
                function = StarFunctionEnum.TURN_OFF_BARCODE_READER;
                break;
            case 8:
                function = StarFunctionEnum.TURN_ON_CFD;
                break;
            case 9:
                function = StarFunctionEnum.TURN_OFF_CFD;
                break;
            case 10:
                function = StarFunctionEnum.SEND_TEXT_CFD;
                break;
            case 11:
                function = StarFunctionEnum.CLEAR_CFD;
                break;
        }

        return function;
    }
}
