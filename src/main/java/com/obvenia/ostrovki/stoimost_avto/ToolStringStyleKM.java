package com.obvenia.ostrovki.stoimost_avto;

import java.math.BigDecimal;

public class ToolStringStyleKM {

    //-----------переделываем строку-----------
    public String setMyStringStyle(int iNumber, double dNumber) {
        String CHISLO = "";

        if (iNumber != -1) {
            //Цифра
            if (iNumber <= 0) {
                CHISLO = "0";
            } else if (iNumber <= 999) {
                //что-то от 0 до 999
                CHISLO = iNumber + "";
            } else if (iNumber < 999950) {
                double z = (double) iNumber / 1000;
                // BigDecimal(double) keeps the exact binary value of z, so half-up rounding acts
                // on that value.
                CHISLO = new BigDecimal(z).setScale(1, BigDecimal.ROUND_HALF_UP) + "K";
            } else {
                double z = (double) iNumber / 1000000;
                CHISLO = new BigDecimal(z).setScale(1, BigDecimal.ROUND_HALF_UP) + "M";
            }
        } else {
            //Цена или пусто
            if (dNumber != -1) {
                //Цена
                if (dNumber <= 0) {
                    CHISLO = "0";
                } else if (dNumber < 999) {
                    //что-то от 0 до 999
                    CHISLO = dNumber + "";
                } else if (dNumber < 999999) {
                    double z = dNumber / 1000;
                    CHISLO = new BigDecimal(z).setScale(1, BigDecimal.ROUND_HALF_UP) + "K";
                } else {
                    double z = dNumber / 1000000;
                    CHISLO = new BigDecimal(z).setScale(1, BigDecimal.ROUND_HALF_UP) + "M";
                }
            } else {
                //Пусто

                if (iNumber == -1 && dNumber == -1) {
                    CHISLO = 0 + "";
                }
            }
        }

        return CHISLO;
    }
    //-----------переделываем строку-----------

    /**
     * True for counts ending in 11 to 14, negative ones included. These take the plural form
     * whatever their last digit, so 12 reads like 5, not like 2.
     */
    static boolean isElevenToFourteen(int count) {
        int lastTwo = Math.abs(count) % 100;
        return lastTwo >= 11 && lastTwo <= 14;
    }
}
