/*
 * Declares an empty public class with no fields, methods or supertype.
 */
package com.gardevia.core;

public class GetAct
{
}
