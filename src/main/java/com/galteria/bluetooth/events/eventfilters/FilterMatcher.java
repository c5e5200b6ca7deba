/*
 * Empty class with no members, state or behavior of its own.
 */
package com.galteria.bluetooth.events.eventfilters;

public class FilterMatcher {
}
