/*
 * A place choice: Code is what putFilters sends, and Name is what the spinner shows.
 */
package com.obvevo.frenchlovedatingsite;

public class ProfilePlace {
    public String Code;
    public String Name;
}
