/*
 * Holds the JSON fields posted to /nuki; -1 marks a value the sender left out.
 */
package com.sytavik.sytavik_nuki;

class Wert_Post {
    int state=-1;
    int nukiId=-1;
    boolean batteryCritical ;
}
