/*
 * Holds one public name string, and its package-private constructor lets only classes in this
 * package create it.
 */
package com.mivirel.orbitsmarthome.program;

public class ProgramChangeNameEvent {
    public String name;

    ProgramChangeNameEvent(String n){
        name = n;
    }
}
