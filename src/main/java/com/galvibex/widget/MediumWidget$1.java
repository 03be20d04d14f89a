/*
 * Empty class in the widget package, with no fields or methods.
 */
package com.galvibex.widget;

class MediumWidget$1
{
}
