/*
 * Declares an empty class with no fields or methods.
 */
package com.dratevel.vkaudiomanager;

public class PlayList_Add {
}
