/*
 * Empty class; each connection holds a reference to one in a package-private field.
 */
package com.belsanex.framework.niosvc;

public class NIOPort {
}
