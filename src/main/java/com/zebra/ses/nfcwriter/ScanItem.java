/*
 * Mutable holder with public fields, starting disabled, unselected, imageless, with an empty hint.
 */
package com.zebra.ses.nfcwriter;

import android.graphics.Bitmap;

public class ScanItem
{
	public boolean enabled  = false;
	public boolean selected = false;
	public Bitmap  image    = null;
	public String  hint     = "";
	public String  label;
	public String  value;
}
