/*
 * Filled by Gson; Metronome indexes types by beat, so the array's length is the bar length.
 */
package tech.welridex.tuner.tuner.model;

/**
 * The bar's beats, parsed from "mbp" JSON such as {"types":[1,0,0,0]}: one type a beat, where
 * 1 is an accented beat and any other value a plain one.
 */
public class BeatPattern {
    public int[] types;
}
