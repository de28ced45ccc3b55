/*
 * Plain data holder with four public Integer fields and no behavior.
 */
package tech.welridex.tuner.tuner.model;

public class Sample {

    public Integer at;
    public Integer bn;
    public Integer l;
    public Integer t;
}
