/*
 * A mutable holder of int aligner fields, all defaulting to 0. ALIGNER_UPPER and ALIGNER_LOWER are
 * the two arch codes it declares.
 */
package com.zentarel.dental.items;

public class AlignerItem {
	public static final int ALIGNER_UPPER = 1;
	public static final int ALIGNER_LOWER = 2;
	
	public int alignerID = 0;
	public int currentAligner = 0;
	public int nextChange = 0;
	public int alertTime = 0;
	public int changeInterval = 0;
	public int totalAligners = 0;
	public int accountID = 0;
	public int arch = 0;
	public int startDate = 0;
	
	public AlignerItem(){}
}
