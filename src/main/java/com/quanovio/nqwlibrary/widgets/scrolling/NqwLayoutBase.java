/*
 * Declares an empty abstract base class with no members or behavior.
 */
package com.quanovio.nqwlibrary.widgets.scrolling;

abstract public class NqwLayoutBase {
}
