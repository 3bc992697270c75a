/*
 * Builds random strings from a template in which each marker character becomes one random
 * character from the 62-character digits-then-letters table, and every other character is copied
 * unchanged.
 */
package com.belsanex.util;

import java.util.Random;

public class SimpleTextGenerator {

	static String s_rand = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
	private Random iRand = new Random();
	protected char generateChar(int from, int to){
		int ch = Math.abs(iRand.nextInt());
		if(ch < 0){
			ch = -ch;
		}
		// Folds the random number into a range of to-from+1 entries and shifts it by from, so
		// generateChar(10, 35) returns one of the 26 uppercase letters.
		ch = (ch % (to-from+1));
		return s_rand.charAt(ch + from);		
	}
	public SimpleTextGenerator(){
		
	}
	public String generate(String pcszGenerator){
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < pcszGenerator.length(); i++) {
			char chout;
			char ch = pcszGenerator.charAt(i);
			// '@' gives a letter of either case, '#' a digit, '$' a nonzero digit, '%' any table
			// character, '+' uppercase and '-' lowercase; for example, "#-+" could become "4kQ",
			// and "\#" outputs a literal '#'.
			switch (ch) {
			case '\\':
				i++;
				chout = pcszGenerator.charAt(i);
				break;
			case '@': chout = generateChar(10, 61); break;				
			case '#': chout = generateChar(0, 9); break;
			case '$': chout = generateChar(1, 9); break;
			case '%': chout = generateChar(0, 61); break;
			case '+': chout = generateChar(10, 35); break;
			case '-': chout = generateChar(36, 61); break;
			default: chout = ch;
			}
			sb.append(chout);
		}
		return sb.toString();
	}

}
