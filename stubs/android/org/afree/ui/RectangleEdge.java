/*
 * Stand-in for AFreeChart (org.afree), a chart renderer that no registry serves: the edge an
 * axis lies on. Only a vertical plot is drawn, with categories along the bottom and values on the
 * left.
 */
package org.afree.ui;

public enum RectangleEdge {
	BOTTOM, LEFT
}
