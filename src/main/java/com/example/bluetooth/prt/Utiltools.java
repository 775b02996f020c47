/*
 * Checks that a string holds only ASCII letters, digits and spaces; empty passes.
 */
package com.example.bluetooth.prt;

public class Utiltools {
	public static boolean StringNumberLetterBlank(String str){
		return str.matches("[A-Za-z0-9 ]*");
	}
}
