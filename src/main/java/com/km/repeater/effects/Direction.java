/*
 * The side a flip mirrors towards: LEFT and RIGHT mirror left-right, TOP and BOTTOM top-bottom.
 */
package com.km.repeater.effects;

public enum Direction {
	LEFT, RIGHT, TOP, BOTTOM
}
