/*
 * Empty abstract class with no fields, methods or behavior of its own.
 */
package com.quanovio.nqwlibrary.background;

public abstract class TaskBase {
}
