/*
 * Gives ArrayList of Contact its own type name, with no added behavior.
 */
package com.cybenex.prace.api.java.util;

import com.cybenex.prace.model.Contact;

import java.util.ArrayList;

public class List_Contact extends ArrayList<Contact> {

}
