/*
 * Declares the ArrayHelper class, with no fields or methods.
 */
package com.belsanex.util;

public class ArrayHelper
{
}
