/*
 * Empty public class that declares no fields, constructors or methods.
 */
package com.apple.fashion.utils;

public class ModificationKey {

}
