/*
 * Holds a user's account status as the base model plus one nested Data record, read through
 * getData() and the Data getters. Every Data value, including the balance and the running totals,
 * is kept as a String. getData() returns null until setData is called, so callers must check for
 * that.
 */
package com.obroro.baike.model;

import java.io.Serializable;

public class UserStatusModel extends BaseDTOModel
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
     * Data is a non-static inner class, so each instance is bound to an enclosing UserStatusModel
     * and can't be created without one. Java serialization of a Data also writes that enclosing
     * object.
     */
    public class Data implements Serializable
    {
        /**
         * These fields have package access, so code in the same package can read or change them
         * directly, bypassing the accessors below.
         */
        String r1_Status;
        String r2_RefundType;
        /**
         * The balance is text, so any sum or comparison needs the caller to parse it first and to
         * cope with null or non-numeric values.
         */
        String r3_Balance;
        //累计充值
        String r4_AllRecharge;
        //累计赠送
        String r5_AllGive;
        //累计使用
        String r6_AllUse;
        //押金
        String r7_Foregift;
        //vip等级
        String r10_UserLevel;
        //绑卡银行卡
        String r11_Banks;

        public String getR7_Foregift()
        {
            return r7_Foregift;
        }

        public void setR7_Foregift(String r7_Foregift)
        {
            this.r7_Foregift = r7_Foregift;
        }

        public String getR10_UserLevel()
        {
            return r10_UserLevel;
        }

        public void setR10_UserLevel(String r10_UserLevel)
        {
            this.r10_UserLevel = r10_UserLevel;
        }


        public String getR4_AllRecharge()
        {
            return r4_AllRecharge;
        }

        public void setR4_AllRecharge(String r4_AllRecharge)
        {
            this.r4_AllRecharge = r4_AllRecharge;
        }

        public String getR5_AllGive()
        {
            return r5_AllGive;
        }

        public void setR5_AllGive(String r5_AllGive)
        {
            this.r5_AllGive = r5_AllGive;
        }

        public String getR6_AllUse()
        {
            return r6_AllUse;
        }

        public void setR6_AllUse(String r6_AllUse)
        {
            this.r6_AllUse = r6_AllUse;
        }


        public String getR1_Status()
        {
            return r1_Status;
        }

        public void setR1_Status(String r1_Status)
        {
            this.r1_Status = r1_Status;
        }

        public String getR2_RefundType()
        {
            return r2_RefundType;
        }

        public void setR2_RefundType(String r2_RefundType)
        {
            this.r2_RefundType = r2_RefundType;
        }

        public String getR3_Balance()
        {
            return r3_Balance;
        }

        public void setR3_Balance(String r3_Balance)
        {
            this.r3_Balance = r3_Balance;
        }


    }

}
