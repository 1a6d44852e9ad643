/*
 * Looks up a bank name by matching the start of a card number against a fixed table of six-digit
 * prefixes, and wraps the first match in a Bank value.
 */
package com.obroro.baike.util;

import android.content.Context;

/**
 * Bank name from a card number's leading digits (its BIN). Only a small table of common
 * mainland debit card BINs is known; other cards are not recognised.
 */
public class BanckUtil {

    /** {BIN, bank name}. */
    private static final String[][] BINS = {
            {"622202", "工商银行"}, {"622208", "工商银行"}, {"621226", "工商银行"}, {"621225", "工商银行"},
            {"622848", "农业银行"}, {"622845", "农业银行"}, {"622846", "农业银行"}, {"622849", "农业银行"},
            {"621700", "建设银行"}, {"622700", "建设银行"}, {"622280", "建设银行"}, {"436742", "建设银行"},
            {"621661", "中国银行"}, {"621660", "中国银行"}, {"621663", "中国银行"},
            {"622262", "交通银行"}, {"622260", "交通银行"},
            {"622588", "招商银行"}, {"621483", "招商银行"}, {"622575", "招商银行"},
            {"621799", "邮储银行"}, {"622188", "邮储银行"},
    };

    /**
     * The bank of a card number, or null when the number is shorter than a BIN or its BIN is not
     * in the table. Spaces in the number are ignored.
     */
    public static Bank getNameOfBank(String cardNumber, Context context) {
        if (cardNumber == null) {
            return null;
        }
        // Only spaces are stripped: "6222 0212 3456" becomes "622202123456" and matches 622202,
        // while dashes or other separators stay in place and prevent a match.
        String number = cardNumber.replace(" ", "");
        // A number with fewer than six characters cannot contain a whole prefix.
        if (number.length() < 6) {
            return null;
        }
        // All prefixes have the same length and are distinct, so at most one entry can match and
        // the table's order does not change the result.
        for (String[] bin : BINS) {
            if (number.startsWith(bin[0])) {
                return new Bank(bin[1]);
            }
        }
        return null;
    }

    /**
     * One known BIN and its bank.
     */
    public static class Bank {
        /**
         * The bank's display name, copied from the matching table row.
         */
        private final String bankName;

        Bank(String bankName) {
            this.bankName = bankName;
        }

        public String getBankName() {
            return bankName;
        }
    }
}
