/*
 * Sets the style, payoff and numeric fields of an American put VanillaParams, round-trips it
 * through Java object serialization in memory, and asserts that each of those fields survives,
 * with doubles compared within a tolerance. This catches fields that are left out of or broken by
 * serialization.
 */
package com.fenvetro.options.pricing;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.junit.Assert;
import org.junit.Test;

public class SerializationTest {

    /**
     * Tolerance for comparing the round-tripped doubles.
     */
    private static final double EPSILON = 1e-8;

    @Test
    public void test() throws Throwable {
        // A short-dated, deep out-of-the-money put with a negative yield and a tiny price, so
        // unusual values are exercised.
        double und = 1472.7130;
        double strike = 660.0;
        double time2Exp = 0.005479;
        double yield = -0.008887;
        double interest = 0.020489;
        double optionPrice = 0.0001;

        
        VanillaParams params = new VanillaParams();
        params.setStyle(OptionStyle.AMERICAN);
        params.setPayoff(OptionPayoff.PUT);
        params.setUnderlying(und);
        params.setStrike(strike);
        params.setExpiration(time2Exp);
        params.setDividendYield(yield);
        params.setInterestRate(interest);
        params.setPrice(optionPrice);


        VanillaParams afterSerialization = serializeAndDeserialize(params);

        Assert.assertEquals(OptionStyle.AMERICAN, afterSerialization.getStyle());
        Assert.assertEquals(OptionPayoff.PUT, afterSerialization.getPayoff());
        Assert.assertEquals(und, afterSerialization.getUnderlying(), EPSILON);
        Assert.assertEquals(strike, afterSerialization.getStrike(), EPSILON);
        Assert.assertEquals(time2Exp, afterSerialization.getExpiration(), EPSILON);
        Assert.assertEquals(yield, afterSerialization.getDividendYield(), EPSILON);
        Assert.assertEquals(interest, afterSerialization.getInterestRate(), EPSILON);
        Assert.assertEquals(optionPrice, afterSerialization.getPrice(), EPSILON);
    }


    /**
     * Writes the object into a byte array with ObjectOutputStream, then reads a new instance back
     * from those bytes. The cast to T is unchecked.
     */
    private <T extends Serializable> T serializeAndDeserialize(T data) throws Throwable {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(data);
        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(baos.toByteArray()));
        return (T)ois.readObject();
    }
}
