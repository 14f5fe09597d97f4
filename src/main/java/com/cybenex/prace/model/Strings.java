/*
 * ArrayList<String> under its own name, with no added members.
 */
package com.cybenex.prace.model;

import java.util.ArrayList;

public class Strings extends ArrayList<String> {
}
