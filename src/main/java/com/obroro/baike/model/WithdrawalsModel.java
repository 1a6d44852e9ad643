/*
 * Carries withdrawal details for one bank card on top of the base model: bank name, card id, tail
 * number, a money amount, a withdrawal type, an image URL and r7_Lowest. All are strings in a
 * nested Data, reached through getData(), which returns null until setData is called.
 */
package com.obroro.baike.model;

import java.io.Serializable;

public class WithdrawalsModel extends BaseDTOModel implements Serializable
{

    private Data data;

    public Data getData()
    {
        return data;
    }

    public void setData(Data data)
    {
        this.data = data;
    }

    /**
     * As an inner class, each Data holds a reference to its WithdrawalsModel. Both types implement
     * Serializable, so serializing a Data writes the enclosing model along with it.
     */
    public class Data implements Serializable
    {
        private String r1_BankName;

        private String r2_CardId;
        private String r3_Tailnum;
        /**
         * r4_Money and r7_Lowest are both text, so comparing them numerically means parsing each
         * first and handling null or malformed values.
         */
        private String r4_Money;
        private String r5_WIthdrawType;
        private String r6_ImgUrl;

        private String r7_Lowest;

        public String getR7_Lowest()
        {
            return r7_Lowest;
        }

        public void setR7_Lowest(String r7_Lowest)
        {
            this.r7_Lowest = r7_Lowest;
        }

        public String getR6_ImgUrl()
        {
            return r6_ImgUrl;
        }

        public void setR6_ImgUrl(String r6_ImgUrl)
        {
            this.r6_ImgUrl = r6_ImgUrl;
        }

        public void setR1_BankName(String r1_BankName)
        {
            this.r1_BankName = r1_BankName;
        }

        public String getR1_BankName()
        {
            return r1_BankName;
        }

        public void setR2_CardId(String r2_CardId)
        {
            this.r2_CardId = r2_CardId;
        }

        public String getR2_CardId()
        {
            return r2_CardId;
        }

        public void setR3_Tailnum(String r3_Tailnum)
        {
            this.r3_Tailnum = r3_Tailnum;
        }

        public String getR3_Tailnum()
        {
            return r3_Tailnum;
        }

        public void setR4_Money(String r4_Money)
        {
            this.r4_Money = r4_Money;
        }

        public String getR4_Money()
        {
            return r4_Money;
        }

        public void setR5_WIthdrawType(String r5_WIthdrawType)
        {
            this.r5_WIthdrawType = r5_WIthdrawType;
        }

        public String getR5_WIthdrawType()
        {
            return r5_WIthdrawType;
        }

    }

}
