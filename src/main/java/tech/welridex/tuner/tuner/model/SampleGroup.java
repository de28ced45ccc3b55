/*
 * Plain data holder pairing a list of Sample with an Integer.
 */
package tech.welridex.tuner.tuner.model;

import java.util.List;

public class SampleGroup {
    public List<Sample> bl;
    public Integer sc;
}
