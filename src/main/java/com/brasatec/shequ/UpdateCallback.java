/*
 * Declares a member-less interface, so implementing it adds no methods and only marks the type.
 */
package com.brasatec.shequ;

public interface UpdateCallback {
}
